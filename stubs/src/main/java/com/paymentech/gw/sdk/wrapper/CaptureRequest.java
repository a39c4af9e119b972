/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.wrapper;

import com.paymentech.gw.sdk.request.BIN;
import com.paymentech.gw.sdk.request.Merchant;
import com.paymentech.gw.sdk.request.Order;
import com.paymentech.gw.sdk.request.PaymentInfo;
import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.sdk.request.Terminal;

public class CaptureRequest
{
    private Request _request;

    public CaptureRequest(Merchant p_merchant, Terminal p_terminal, BIN p_bin, Order p_order, PaymentInfo p_paymentInfo,
            String p_refCode, String p_comment)
    {
        _request = new Request("Capture", p_merchant, p_terminal, p_bin, p_order, p_paymentInfo, null, p_refCode, p_comment);
    }

    public Request getRequest()
    {
        return _request;
    }
}
