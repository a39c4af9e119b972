package com.solsavia.pref;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Reads a preferences file: a Map written with java.beans.XMLEncoder. The
 * values keep the type they were written with (String, Integer...).
 */
public class OB_PreferenceManager
{
    private Map _preferences;

    /**
     * @throws IOException if the file can't be read
     */
    public OB_PreferenceManager(String p_fileName) throws IOException
    {
        XMLDecoder l_decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(p_fileName)));
        try
        {
            // The file's first object must be a Map, or the cast throws ClassCastException.
            _preferences = (Map) l_decoder.readObject();
        }
        finally
        {
            // Closed in finally, so the file is released even when reading or the cast fails.
            l_decoder.close();
        }
    }

    /**
     * @return the value of p_key, or null when the file doesn't hold it
     */
    public Object get(String p_key)
    {
        return _preferences.get(p_key);
    }
}
