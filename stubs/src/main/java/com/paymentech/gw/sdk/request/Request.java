/*
 * Stand-in for the Paymentech gateway SDK, which no registry serves: it holds only the members
 * that 003_paymentech calls, connects nowhere and declines every payment (see README).
 */
package com.paymentech.gw.sdk.request;

/**
 * What a transaction request was built from; the wrappers create it.
 */
public class Request
{
    private String _kind;
    private Merchant _merchant;
    private Terminal _terminal;
    private BIN _bin;
    private Order _order;
    private PaymentInfo _paymentInfo;
    private AVS _avs;
    private String _refCode;
    private String _comment;

    public Request(String p_kind, Merchant p_merchant, Terminal p_terminal, BIN p_bin, Order p_order,
                   PaymentInfo p_paymentInfo, AVS p_avs, String p_refCode, String p_comment)
    {
        _kind = p_kind;
        _merchant = p_merchant;
        _terminal = p_terminal;
        _bin = p_bin;
        _order = p_order;
        _paymentInfo = p_paymentInfo;
        _avs = p_avs;
        _refCode = p_refCode;
        _comment = p_comment;
    }

    public String getKind()
    {
        return _kind;
    }

    public Order getOrder()
    {
        return _order;
    }

    public PaymentInfo getPaymentInfo()
    {
        return _paymentInfo;
    }

    public AVS getAvs()
    {
        return _avs;
    }

    public String getRefCode()
    {
        return _refCode;
    }
}
