package com.solsavia.storedprocedure.transaction.verisign;

public class VerisignRefund
  extends VerisignTransaction
{  
  /**
   * The default constructor
   *
   * @return The constructor does not return anything
   */
  public VerisignRefund()
  {
    // Sent as TRXTYPE. The rest of the request is built by VerisignTransaction.
    _transactionType  = "C";
  }

  /**
   * Returns the name of the procedure
   *
   * @return Return the name of the procedure: VerisignRefund
   */
  public String getProcedureName()
  {
    return("VerisignRefund");
  }
}
