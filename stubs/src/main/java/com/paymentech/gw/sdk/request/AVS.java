/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.request;

public class AVS
{
    private String _name;
    private String _street;
    private String _city;
    private String _state;
    private String _zip;

    public static AVS getInstance(String p_name, String p_street, String p_city, String p_state, String p_zip)
    {
        AVS l_instance = new AVS();
        l_instance._name = p_name;
        l_instance._street = p_street;
        l_instance._city = p_city;
        l_instance._state = p_state;
        l_instance._zip = p_zip;
        return l_instance;
    }

    public String getStreet()
    {
        return _street;
    }

    public String getZip()
    {
        return _zip;
    }
}
