/*
 * Builds a capture request for an earlier transaction identified by a reference code.
 * getParameters adds the code at index 5 to the five base parameters. createRequest passes it to
 * the gateway's capture wrapper with the objects the base class builds; unlike the authorization
 * requests, no address data is sent.
 */
package com.solsavia.storedprocedure.transaction.paymentech;

import com.paymentech.gw.sdk.request.BIN;
import com.paymentech.gw.sdk.request.Merchant;
import com.paymentech.gw.sdk.request.Order;
import com.paymentech.gw.sdk.request.PaymentInfo;
import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.sdk.request.Terminal;
import com.paymentech.gw.sdk.wrapper.CaptureRequest;

import java.util.Vector;

/**
 * PaymentechCapture a class that handles a capture request. 
 */
public class PaymentechCapture extends PaymentechTransaction
{
    /**
     * Taken as given from index 5; nothing here checks it for null or format before it reaches the
     * request.
     */
    protected String _refCode;

    public String getProcedureName()
    {
        return "PaymentechCapture";
    }

    public void defineParamDescription()
    {
        super.defineParamDescription();
        addParamDescription("refCode", "The transaction reference code.");
    }

    /**
      * Get the reference code (index 5) from the parameter vector.
      */
    protected void getParameters(Vector params) throws Exception
    {
        super.getParameters(params);
        _refCode = (String) params.elementAt(5);
    }

    /**
     * Creates the request to execute the Capture 
     */
    protected Request createRequest(Merchant p_merchant, Terminal p_terminal, BIN p_bin,
                                    Order p_order, PaymentInfo p_paymentInfo)
    {
        CaptureRequest  captureRequest = new CaptureRequest(p_merchant, p_terminal, p_bin, p_order,
                                                            p_paymentInfo, _refCode, "This is a capture request");
        return captureRequest.getRequest();
    }
}
