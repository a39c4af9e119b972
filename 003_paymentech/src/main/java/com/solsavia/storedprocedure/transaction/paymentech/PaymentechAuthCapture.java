/*
 * Builds a combined authorize-and-capture gateway request. All parameter handling is inherited
 * from the authorization class, whose getParameters fills _street and _zip from indices 5 and 6.
 * The base execute step runs getParameters before createRequest, so both fields are set when this
 * override uses them.
 */
package com.solsavia.storedprocedure.transaction.paymentech;

import com.paymentech.gw.sdk.request.AVS;
import com.paymentech.gw.sdk.request.BIN;
import com.paymentech.gw.sdk.request.Merchant;
import com.paymentech.gw.sdk.request.Order;
import com.paymentech.gw.sdk.request.PaymentInfo;
import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.sdk.request.Terminal;
import com.paymentech.gw.sdk.wrapper.AuthCaptureRequest;

/**
 * PaymentechAuthCapture a class that handles an authorization and capture transaction request.
 */
public class PaymentechAuthCapture extends PaymentechAuthorize
{
    public String getProcedureName()
    {
        return "PaymentechAuthCapture";
    }
   
    /**
     * Creates the request to execute an AuthCapture 
     */
    protected Request createRequest(Merchant p_merchant, Terminal p_terminal, BIN p_bin,
                                    Order p_order, PaymentInfo p_paymentInfo)
    {
        // As in the authorize-only request, only street and zip come from the caller; the other
        // AVS values are empty strings.
        AVS         avs    = AVS.getInstance("", _street, "", "", _zip);
        AuthCaptureRequest authCaptureRequest = new AuthCaptureRequest( p_merchant, p_terminal, p_bin, 
                                                                        p_order,    p_paymentInfo,    avs, 
                                                                        null,       "This is an authorize and capture request");
        return authCaptureRequest.getRequest();
    }
}
