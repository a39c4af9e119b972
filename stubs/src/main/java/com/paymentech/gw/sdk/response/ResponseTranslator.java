/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.response;

import java.util.Iterator;
import java.util.Map;

/**
 * Puts each value of a response under "auth." and its name.
 */
public class ResponseTranslator
{
    private Response _response;

    public ResponseTranslator(Response p_response)
    {
        _response = p_response;
    }

    public void populateResponseTransaction(ResponseTransaction p_transaction)
    {
        Iterator l_entries = _response.getValues().entrySet().iterator();
        while (l_entries.hasNext())
        {
            Map.Entry l_entry = (Map.Entry) l_entries.next();
            p_transaction.setValue("auth." + l_entry.getKey(), (String) l_entry.getValue());
        }
    }
}
