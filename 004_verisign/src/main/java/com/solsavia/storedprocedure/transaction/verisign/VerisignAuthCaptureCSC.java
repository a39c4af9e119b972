package com.solsavia.storedprocedure.transaction.verisign;

public class VerisignAuthCaptureCSC
  extends VerisignTransactionCSC
{
  /**
   * The default constructor
   *
   * @return The constructor does not return anything
   */
  public VerisignAuthCaptureCSC()
  {
    // Sent as TRXTYPE. VerisignTransactionCSC adds the card security code as CVV2.
    _transactionType  = "S";
  }

  /**
   * Returns the name of the procedure
   *
   * @return Return the name of the procedure: VerisignAuthCaptureCSC
   */
  public String getProcedureName()
  {
    return("VerisignAuthCaptureCSC");
  }
}
