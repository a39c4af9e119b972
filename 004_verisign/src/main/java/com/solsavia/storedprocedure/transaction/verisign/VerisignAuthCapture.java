package com.solsavia.storedprocedure.transaction.verisign;

public class VerisignAuthCapture
  extends VerisignTransaction
{  
  /**
   * The default constructor
   *
   * @return The constructor does not return anything
   */
  public VerisignAuthCapture()
  {
    // Sent as TRXTYPE. Every other part of the request comes from VerisignTransaction.
    _transactionType  = "S";
  }

  /**
   * Returns the name of the procedure
   *
   * @return Return the name of the procedure: VerisignAuthCapture
   */
  public String getProcedureName()
  {
    return("VerisignAuthCapture");
  }
}
