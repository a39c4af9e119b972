/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.tp.lh;

public class TransactionTimedOut extends Exception
{
    public TransactionTimedOut(String p_message)
    {
        super(p_message);
    }
}
