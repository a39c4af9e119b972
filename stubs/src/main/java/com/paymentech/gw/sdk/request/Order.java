/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.request;

public class Order
{
    private String _number;
    private String _amount;

    public static Order getInstance(String p_number, String p_amount)
    {
        Order l_instance = new Order();
        l_instance._number = p_number;
        l_instance._amount = p_amount;
        return l_instance;
    }

    public String getNumber()
    {
        return _number;
    }

    public String getAmount()
    {
        return _amount;
    }
}
