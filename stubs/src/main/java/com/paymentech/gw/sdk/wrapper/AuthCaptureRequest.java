/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.wrapper;

import com.paymentech.gw.sdk.request.AVS;
import com.paymentech.gw.sdk.request.BIN;
import com.paymentech.gw.sdk.request.Merchant;
import com.paymentech.gw.sdk.request.Order;
import com.paymentech.gw.sdk.request.PaymentInfo;
import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.sdk.request.Terminal;

public class AuthCaptureRequest
{
    private Request _request;

    public AuthCaptureRequest(Merchant p_merchant, Terminal p_terminal, BIN p_bin, Order p_order, PaymentInfo p_paymentInfo,
            AVS p_avs, Object p_optional, String p_comment)
    {
        _request = new Request("AuthCapture", p_merchant, p_terminal, p_bin, p_order, p_paymentInfo, p_avs, null, p_comment);
    }

    public Request getRequest()
    {
        return _request;
    }
}
