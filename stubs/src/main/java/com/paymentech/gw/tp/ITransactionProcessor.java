/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.tp;

import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.tp.lh.TransactionTimedOut;

import java.io.IOException;

public interface ITransactionProcessor
{
    /**
     * @return the gateway's Response
     */
    Object process(Request p_request) throws TransactionTimedOut, IOException;
}
