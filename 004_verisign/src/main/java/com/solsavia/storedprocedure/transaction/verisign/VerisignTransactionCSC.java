package com.solsavia.storedprocedure.transaction.verisign;

import java.sql.Connection;
import java.util.Vector;

/**
 * Adds an optional card security code, sent as CVV2.
 */
public abstract class VerisignTransactionCSC
  extends VerisignTransaction
{  
  /**
   * Hides the parent's _csc. The parent's buildParamList reads its own copy, which nothing here
   * sets, so CVV2 is appended only in this class.
   */
  protected String _csc;

  /**
   * Returns the description of the parameters accepted by this stored
   * procedure
   *
   * @return Return a description of the parameters accepted by this stored
   *         procedure
   */
  public void defineParamDescription()
  {
    super.defineParamDescription();
    addParamDescription("CSC", "The user's card security code (CSC) that is a 3 or " +
    	  "4 digit number and is an optional parameter.");
  }
    
  /**
   * Stored Procedure entry point: VeriSign library
   *
   * @param params A Vector that will contain the param list used to invoke the
   *               stored procedure
   * @param con a java.sql.Connection
   *
   * @return A Vector containing the output status of the stored procedure
   */
  public Vector executeProcedureWithParameters(Vector params, 
                                               Connection con)
    throws Exception
  {
    // Taken from the last element, after the preferences path. It is set before super runs because
    // buildParamList reads it there.
    this._csc = (String)params.lastElement();
    return super.executeProcedureWithParameters(params, con);
  }
  
  //---------------------------------------------------------------------------
  // MISCELLANEOUS UTILITIES FUNCTIONS
  //---------------------------------------------------------------------------

  protected String buildParamList()
  {
    StringBuffer parameterList = new StringBuffer(256);
    // The parent output already holds pairs, so CVV2 is joined with a leading '&'.
    parameterList.append(super.buildParamList());

    if(_csc!=null && !_csc.equals("")) 
    {
      // if the value contains & or =, the key is followed by the value's length
      parameterList.append("&CVV2");
      if (_csc.indexOf('&') != -1 || _csc.indexOf('=') != -1)
      {
        parameterList.append("[").append(_csc.length()).append("]");
      }
      parameterList.append("=");
      parameterList.append(_csc);
    }
    
    return(parameterList.toString());
  }
}
