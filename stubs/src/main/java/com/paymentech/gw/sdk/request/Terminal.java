/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.request;

public class Terminal
{
    private String _name;
    private String _id;

    public static Terminal getInstance(String p_name, String p_id)
    {
        Terminal l_instance = new Terminal();
        l_instance._name = p_name;
        l_instance._id = p_id;
        return l_instance;
    }
}
