/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.response;

import java.util.HashMap;
import java.util.Map;

/**
 * A flat view of a response, read by keys such as "auth.outcome".
 */
public abstract class ResponseTransaction
{
    private Map _values = new HashMap();

    public String getValue(String p_key)
    {
        return (String) _values.get(p_key);
    }

    public void setValue(String p_key, String p_value)
    {
        _values.put(p_key, p_value);
    }
}
