package com.solsavia.storedprocedure.transaction.verisign;

public class VerisignRefundCSC
  extends VerisignTransactionCSC
{
  /**
   * The default constructor
   *
   * @return The constructor does not return anything
   */
  public VerisignRefundCSC()
  {
    // Sent as TRXTYPE. VerisignTransactionCSC adds the card security code as CVV2.
    _transactionType  = "C";
  }

  /**
   * Returns the name of the procedure
   *
   * @return Return the name of the procedure: VerisignRefundCSC
   */
  public String getProcedureName()
  {
    return("VerisignRefundCSC");
  }
}
