/*
 * Builds a refund request from only the five shared parameters the base class reads, with no
 * address data and no reference code. The base class sends the request and returns the outcome,
 * code, message and other result columns.
 */
package com.solsavia.storedprocedure.transaction.paymentech;

import com.paymentech.gw.sdk.request.BIN;
import com.paymentech.gw.sdk.request.Merchant;
import com.paymentech.gw.sdk.request.Order;
import com.paymentech.gw.sdk.request.PaymentInfo;
import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.sdk.request.Terminal;
import com.paymentech.gw.sdk.wrapper.RefundRequest;

/*
 * PaymentechRefund a class that handles a refund request.
 */
public class PaymentechRefund extends PaymentechTransaction
{
    public String getProcedureName()
    {
        return "PaymentechRefund";
    }

    /**
     * Since getParameters is not overridden, elements from index 5 onward of the parameter vector
     * are never read.
     */
    @Override
    protected Request createRequest(Merchant p_merchant, Terminal p_terminal, BIN p_bin, Order p_order, PaymentInfo p_paymentInfo)
    {
        RefundRequest    refundRequest      = new   RefundRequest( p_merchant, p_terminal, p_bin, p_order,
                                                                   p_paymentInfo, "This is a refund request");
        return refundRequest.getRequest();
    }
}
