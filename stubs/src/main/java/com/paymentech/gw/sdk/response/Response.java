/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.response;

import java.util.HashMap;
import java.util.Map;

/**
 * The gateway's answer to a request: named values such as "outcome".
 */
public class Response
{
    private Map _values = new HashMap();

    public void setValue(String p_name, String p_value)
    {
        _values.put(p_name, p_value);
    }

    public Map getValues()
    {
        return _values;
    }
}
