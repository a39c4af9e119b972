/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.request;

public class PaymentInfo
{
    private String _accountNumber;
    private String _expirationDate;

    public static PaymentInfo getInstance(String p_accountNumber, String p_expirationDate)
    {
        PaymentInfo l_instance = new PaymentInfo();
        l_instance._accountNumber = p_accountNumber;
        l_instance._expirationDate = p_expirationDate;
        return l_instance;
    }

    public String getAccountNumber()
    {
        return _accountNumber;
    }
}
