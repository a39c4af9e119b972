/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.request;

public class BIN
{
    private String _bin;

    public static BIN getInstance(String p_bin)
    {
        BIN l_instance = new BIN();
        l_instance._bin = p_bin;
        return l_instance;
    }
}
