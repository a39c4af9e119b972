/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.request;

public class Merchant
{
    private String _number;

    public static Merchant getInstance(String p_number)
    {
        Merchant l_instance = new Merchant();
        l_instance._number = p_number;
        return l_instance;
    }
}
