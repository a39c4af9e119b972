/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.tp;

import com.paymentech.gw.sdk.request.Order;
import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.sdk.response.Response;

/**
 * One processor that answers from the request itself: ERROR for an empty account number, else
 * DECLINED, or APPROVED once a test has called setApproving(true).
 */
public class TransactionProcessorPoolSingleton implements ITransactionProcessorPool, ITransactionProcessor
{
    private static final TransactionProcessorPoolSingleton _instance = new TransactionProcessorPoolSingleton();
    private static boolean _approving = false;

    public static ITransactionProcessorPool getInstance()
    {
        return _instance;
    }

    /**
     * For tests only: no run of the procedures calls it.
     */
    public static void setApproving(boolean p_approving)
    {
        _approving = p_approving;
    }

    public ITransactionProcessor acquire()
    {
        return this;
    }

    public void release()
    {
    }

    public Object process(Request p_request)
    {
        Response l_response = new Response();
        String l_account = p_request.getPaymentInfo().getAccountNumber();
        Order l_order = p_request.getOrder();
        if ((l_account == null) || l_account.equals(""))
        {
            l_response.setValue("outcome", "ERROR");
            l_response.setValue("errorcode", "000881");
            l_response.setValue("errortext", "Invalid account number");
        }
        else if (!_approving)
        {
            l_response.setValue("outcome", "DECLINED");
            l_response.setValue("decline.code", "000005");
            l_response.setValue("decline.text", p_request.getKind() + " of order " + l_order.getNumber() + " for "
                                                + l_order.getAmount() + " declined");
        }
        else
        {
            String l_zip = (p_request.getAvs() == null) ? null : p_request.getAvs().getZip();
            l_response.setValue("outcome", "APPROVED");
            l_response.setValue("authcode", l_account.substring(Math.max(0, l_account.length() - 4)) + l_order.getAmount());
            l_response.setValue("misc", p_request.getKind() + " approved");
            l_response.setValue("avs", ((l_zip == null) || l_zip.equals("")) ? "N" : "Z");
            // the request carries no card security code
            l_response.setValue("cvvcode", "");
            l_response.setValue("refcode", (p_request.getRefCode() != null) ? p_request.getRefCode() : "R" + l_order.getNumber());
        }
        return l_response;
    }
}
