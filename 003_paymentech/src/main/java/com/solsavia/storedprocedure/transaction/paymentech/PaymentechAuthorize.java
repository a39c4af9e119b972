/*
 * Builds an authorization-only gateway request that carries address verification data. After the
 * base class reads the five shared parameters, getParameters takes the street and zip from indices
 * 5 and 6. createRequest then wraps them in an AVS object and passes it with the merchant,
 * terminal, BIN, order and payment info built by the base class. The authorize-and-capture
 * procedure extends this class and reuses both fields and the parameter parsing.
 */
package com.solsavia.storedprocedure.transaction.paymentech;

import com.paymentech.gw.sdk.request.AVS;
import com.paymentech.gw.sdk.request.BIN;
import com.paymentech.gw.sdk.request.Merchant;
import com.paymentech.gw.sdk.request.Order;
import com.paymentech.gw.sdk.request.PaymentInfo;
import com.paymentech.gw.sdk.request.Request;
import com.paymentech.gw.sdk.request.Terminal;
import com.paymentech.gw.sdk.wrapper.AuthRequest;

import java.util.Vector;

/**
 * PaymentechAuthorize a class that handles an authorization transaction request. 
 */
public class PaymentechAuthorize extends PaymentechTransaction
{
    /**
     * Set in getParameters; may be null, and is never longer than 30 characters once read.
     */
    protected String _street;
    /**
     * Taken as given, with no length or digit check here.
     */
    protected String _zip;

    public String getProcedureName()
    {
        return "PaymentechAuthorize";
    }

    public void defineParamDescription()
    {
        super.defineParamDescription();
        addParamDescription("street", "The user's street is an optional parameter.");
        addParamDescription("zip", "The user's zip code is a 5 to 9 digits string and is an optional parameter.");
    }

    /**
      * Get the street (index 5, cut to 30 characters) and the zip code
      * (index 6) from the parameter vector.
      */
    protected void getParameters(Vector params) throws Exception
    {
        // The base call must run first: it reads indices 0 to 4 and loads the merchant number and
        // BIN from the preferences file.
        super.getParameters(params);
        _street = (String) params.elementAt(5);
        if ((_street != null) && (_street.length() > 30))
        {
            // A 45-character street keeps its first 30 characters; shorter or null values pass
            // unchanged.
            _street = _street.substring(0, 30);
        }
        _zip = (String) params.elementAt(6);
    }

    /**
     * Creates the request to execute an authorize 
     */
    protected Request createRequest(Merchant p_merchant, Terminal p_terminal, BIN p_bin,
                                    Order p_order, PaymentInfo p_paymentInfo)
    {
        AVS         avs    = AVS.getInstance("", _street, "", "", _zip);
        AuthRequest authRequest = new AuthRequest(p_merchant, p_terminal, p_bin, p_order, p_paymentInfo, 
                                                  avs,        null,       "This is an authorization request");
        return authRequest.getRequest();
    }
}
