package com.solsavia.storedprocedure.transaction.verisign;

import com.Verisign.payment.PFProAPI;
import com.solsavia.pref.OB_PreferenceManager;
import com.solsavia.storedprocedure.StoredProcedure;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base for the VeriSign stored procedures, where subclasses set only _transactionType. Request
 * values live in instance fields and are overwritten on each call.
 */
public abstract class VerisignTransaction
  extends StoredProcedure
{
  protected String _certPath = "certs";
  protected String _transactionType  = "S";
  protected String _tender   = "C";
  protected String _partner  = "VeriSign";

  protected String _vendor;
  protected String _user;
  protected String _password;
  protected String _hostName = "test-payflow.verisign.com";
  /**
   * Not read from preferences, so every context uses this port unless a subclass changes it.
   */
  protected Integer _hostPort  = new Integer(443);
  protected Integer _timeOut    = new Integer(60);
  
  protected String _accountNumber;
  protected String _expirationDate;
  protected String _amount;
  protected String _street;
  protected String _zip;
  /**
   * Nothing in this class assigns _csc, so its CVV2 pair is added only if a subclass sets this
   * field.
   */
  protected String _csc;
  	
  // Proxy stuff
  protected String _proxyAddress = "";
  protected Integer _proxyPort  = new Integer(0);
  protected String _proxyLogon = "";
  protected String _proxyPassword  = "";
  
  /**
   * The default constructor
   *
   * @return The constructor does not return anything
   */
  public VerisignTransaction()
  {
  }
  
  /**
   * Since the procedure does not allocate any heavy resources, there is none
   * to free in this procedure.
   *
   * @return This method does not return anything
   */
  public void freeMemory()
    throws SQLException
  {
  }

  /**
   * Returns the constant 'returnsResult', which indicates the procedure
   * returns a value
   *
   * @return Returns 'returnsResult'
   */
  public String getProcedureType()
  {
    return("returnsResult");
  }
    
  /**
   * Returns the description of the parameters accepted by this stored
   * procedure
   *
   * @return Return a description of the parameters accepted by this stored
   *         procedure
   */
  public void defineParamDescription()
  {
    addParamDescription("creditCardNumber", "The credit card's number.");
    addParamDescription("expDate", "The card holder's 'expDate' should be like '0203' for Feb 2003.");
    addParamDescription("amount", "The 'amount' for the transaction (like '15.86' for $15.86).");
    addParamDescription("street", "The user's street is an optional parameter.");
    addParamDescription("zip", "The user's zip code is a 5 to 9 digits string and is an optional parameter.");  
    addParamDescription("pathToPreferenceFile", "The absolute path to the preferences file containing the " +
    	  "Verisign account info.");

    addParamDescription("status", "Returns the execution status of this stored procedure.", DatabaseMetaData.procedureColumnResult);
    addParamDescription("authorization", "Returns the authorization code if the information provided is correct.", DatabaseMetaData.procedureColumnResult);
    addParamDescription("remarks", "Returns the full status returned by VeriSign or any error found.", DatabaseMetaData.procedureColumnResult);
  }

  /**
   * Returns a boolean indicating whether the procedure needs a connection
   * to a database.
   *
   * @return Returns false since this stored procedure does not requires
   *         a database connection
   */
  public boolean requiresDatabaseConnection()
  {
    return(false);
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
    Vector output = new Vector();
    String status = null;
    PFProAPI pn;

    pn = new PFProAPI();
    
    try {
      // Parameters are positional: card number, expiry, amount, street, zip, then the preferences
      // file path at index 5. A shorter Vector throws into the catch.
      _accountNumber     = (String)params.elementAt(0);
      _expirationDate  = (String)params.elementAt(1);
      _amount   = (String)params.elementAt(2);
      _street   = (String)params.elementAt(3);
      _zip      = (String)params.elementAt(4);

      // Preferences load on every call. A key missing from a later file keeps the value an earlier
      // call set on this instance.
      String preferencesFile = (String)params.elementAt(5);
      // Load the current preferences for this module
      getPreferencesFromFile(preferencesFile);
      
      // Point the VeriSign SDK at the certificate directory
      pn.SetCertPath(_certPath);

      // Initialize the VeriSign SDK
      pn.CreateContext(_hostName, _hostPort, 
      			       _timeOut, 
      			       _proxyAddress, 
      			       _proxyPort, 
      			       _proxyLogon, 
      			       _proxyPassword);

      // Built after the preferences load because vendor, user and password come from them.
      status = pn.SubmitTransaction(buildParamList());

      if (_logger.isInfoEnabled())
      {
          _logger.info("Result status is: " + status);
      }
      
      // The map supplies status (RESPMSG) and authorization (AUTHCODE), and the raw reply becomes
      // remarks. A key absent from the reply adds null.
      Hashtable statusList = getResultStatus(status);

      // Add the result status to the vector
      output.addElement(statusList.get("RESPMSG"));
      output.addElement(statusList.get("AUTHCODE"));
      output.addElement(status);
    }
    catch (Exception e) {
        if (_logger.isErrorEnabled())
        {
            _logger.error(e);
        }
        
        // Failures still return three elements, matching status, authorization and remarks, so
        // callers can read fixed positions.
        output.addElement("Error: see logs for more info");
        output.addElement(e.getMessage());
        output.addElement("");
    }
    finally {
        pn.DestroyContext();
    }

    return(output);
  }
    
  //----------------------
  // Private section
  //----------------------
  
  /*
    When a transaction is processed, it returns a string containing key and
    value pairs. The purpose of this function is to return them in a more compact
    Hashtable format.
    
    e.g. RESULT=0&PNREF=XXX&RESPMSG=Approved&AUTHCODE=123456
  */
  private Hashtable getResultStatus(String status)
  {
    int index1 = 0, index2, index3;
    String key = null, value = null;
    boolean more = true;
    Hashtable map = new Hashtable();
    
    while (more)  {
      // Splits "K=V&K=V" pairs from left to right, and a repeated key keeps its last value. A
      // value is cut at the next '&' because length tags are not read here. A segment without '='
      // makes substring throw.
      index3 = status.indexOf('=', index1);
      key = status.substring(index1, index3);
      index2 = status.indexOf('&', index3);

      if (index2 != -1)  {
        value = status.substring(index3+1, index2);
        index1 = index2+1;
      }  else { 
        value = status.substring(index3+1);
        more = false;
      }
      
      map.put(key, value);
    }

    return(map);
  }

  /**
   * Reads the preferences file that contains the variables needed
   * for processing the transactions using the VeriSign API
   *
   * @param fileName The absolute path of the preference file
   */
  private void getPreferencesFromFile(String fileName)
    throws Exception
  {
    OB_PreferenceManager manager = null;

    try {
      // The replacement exception carries only the path, and the original cause is dropped.
      manager = new OB_PreferenceManager(fileName);
    }  catch (Exception ex)  {
      throw(new Exception("Can not open preference file '"+fileName+"'"));
    }

    // We get the necessary preference keys for this module
    _vendor = (String)manager.get("vendor");
    // Read without defaults, so a missing vendor, user or password reaches appendKeyValueParam as
    // null, where indexOf throws.
    _user = (String)manager.get("user");
    _password = (String)manager.get("password");

    Object obj = manager.get("hostName");
    // hostName, certPath and partner keep their defaults when the key is missing or empty.
    if (obj != null && !obj.equals(""))
      _hostName = (String)obj;

    obj = manager.get("certPath");
    if (obj != null && !obj.equals(""))
      _certPath = (String)obj;

    obj = manager.get("partner");
    if (obj != null && !obj.equals(""))
      _partner = (String)obj;

    obj = manager.get("timeOut");
    // These keys override on any non-null value, even an empty string. timeOut and proxyPort must
    // be stored as Integer, or the cast throws ClassCastException.
    if (obj != null)
      _timeOut = (Integer)obj;

    // Proxy stuff
    obj = manager.get("proxyAddress");
    if (obj != null)
      _proxyAddress = (String)obj;

    obj = manager.get("proxyLogon");
    if (obj != null)
      _proxyLogon = (String)obj;

    obj = manager.get("proxyPassword");
    if (obj != null)
      _proxyPassword = (String)obj;

    obj = manager.get("proxyPort");
    if (obj != null)
      _proxyPort = (Integer)obj;
  }
 
  /*
    Returns the parameter list as specified by VeriSign. An example
    of a parameter list is

    TRXTYPE=S&TENDER=C&PARTNER=PayPal&VENDOR=paypal&USER=paypal&PWD=paypal&ACCT=5105105105105100&EXPDATE=0103&AMT=15.33&STREET=55 Main street&ZIP=08888
  */
  protected String buildParamList()
  {
    StringBuffer parameterList = new StringBuffer(256);

    // Every value, fixed ones included, goes through appendKeyValueParam, so any value containing
    // '&' or '=' gets a length tag.
    appendKeyValueParam(parameterList, "TRXTYPE", _transactionType);
    appendKeyValueParam(parameterList, "TENDER", _tender);
    appendKeyValueParam(parameterList, "PARTNER", _partner);
    appendKeyValueParam(parameterList, "VENDOR", _vendor);
    appendKeyValueParam(parameterList, "USER", _user);
    appendKeyValueParam(parameterList, "PWD", _password);  
    appendKeyValueParam(parameterList, "ACCT", _accountNumber);
    appendKeyValueParam(parameterList, "EXPDATE", _expirationDate);
    // The amount is normalised before sending, so "$15.335" becomes "15.34".
    appendKeyValueParam(parameterList, "AMT", this.getFormattedAmount(_amount));
    
    // Street, zip and CVV2 are optional and left out when null or empty.
    if (_street != null && !_street.equals(""))
    {
    	appendKeyValueParam(parameterList, "STREET", _street);
    }
    if (_zip != null && !_zip.equals(""))
    {
    	appendKeyValueParam(parameterList, "ZIP", _zip);
    }
    if(_csc!=null && !_csc.equals("")) 
    {
    	appendKeyValueParam(parameterList, "CVV2", _csc);
    }
        
    if (_logger.isDebugEnabled())
    {
        // the list holds the password and card data, so only its size is logged
        _logger.debug("Built param list is : " + parameterList.length() + " chars");
    }

    return(parameterList.toString());
  }
  
  private void appendKeyValueParam(StringBuffer p_stringBuffer, String p_key, String p_value)
  {
  	// The first pair gets no leading '&', so the list starts with "TRXTYPE=".
  	if (p_stringBuffer.length() > 0)
  	{
  		p_stringBuffer.append("&");
  	}
  	
  	// if the value contains & or =, the key is followed by the value's length
  	p_stringBuffer.append(p_key);
  	// Example: "a=b&c" is sent as "KEY[5]=a=b&c". p_value must not be null, or indexOf throws
  	// NullPointerException.
  	if (p_value.indexOf('&') != -1 || p_value.indexOf('=') != -1)
  	{
  		p_stringBuffer.append("[").append(p_value.length()).append("]");
  	}
  	// equal sign
  	p_stringBuffer.append("=").append(p_value);
  }

  private String getFormattedAmount(String amount)
  {
    // Keeps only digits and '.', then rounds half up to two places: "$1,234.565" gives "1234.57"
    // and "15.3" gives "15.30". A minus sign is dropped, so "-5" gives "5.00". Input with no
    // digits or with two dots makes BigDecimal throw NumberFormatException.
    int length = amount.length();
    StringBuffer formattedAmount = new StringBuffer(length);
    char caractere;

    for (int i=0; i<length; i++) {
      caractere = amount.charAt(i);
      
      if (Character.isDigit(caractere) || caractere == '.')
	formattedAmount.append(caractere);
    }
    amount = formattedAmount.toString();

    BigDecimal floatingPointAmount = new BigDecimal(amount);
    floatingPointAmount = floatingPointAmount.setScale(2, BigDecimal.ROUND_HALF_UP);

    return(floatingPointAmount.toString());
  }
}
