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
 * Stored procedure that charges a card through the VeriSign SDK. Request values live in instance
 * fields, so each call overwrites the previous call's values.
 */
public class ProcessCreditCardPayment
  extends StoredProcedure
{
  protected String certPath = "certs";
  protected String trxType  = "S";
  protected String tender   = "C";
  protected String partner  = "VeriSign";

  protected String vendor;
  protected String user;
  protected String password;
  protected String hostName = "test-payflow.verisign.com";
  protected String acct;
  protected String expDate;
  protected String amount;
  protected String street;
  protected String zip;
  	
  // Proxy stuff
  protected String proxyAddress = "";
  protected String  proxyLogon = "";
  protected String  proxyPassword  = "";
  /**
   * Never read from preferences, so the context always uses this port.
   */
  protected Integer hostPort  = new Integer(443);
  protected Integer timeOut    = new Integer(60);
  protected Integer proxyPort  = new Integer(0);
  
  /**
   * The default constructor
   *
   * @return The constructor does not return anything
   */
  public ProcessCreditCardPayment()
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
   * Returns the name of the procedure
   *
   * @return Returns the name of the procedure: ProcessCreditCardPayment
   */
  public String getProcedureName()
  {
    return("ProcessCreditCardPayment");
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
    addParamDescription("creditCardNumber", "Deprecated.");
    addParamDescription("expDate", "Deprecated.");
    addParamDescription("amount", "Deprecated.");
    addParamDescription("street", "Deprecated.");
    addParamDescription("zip", "Deprecated.");  
    addParamDescription("pathToPreferenceFile", "Deprecated.");

    addParamDescription("status", "Deprecated.", DatabaseMetaData.procedureColumnResult);
    addParamDescription("authorization", "Deprecated.", DatabaseMetaData.procedureColumnResult);
    addParamDescription("remarks", "Deprecated.", DatabaseMetaData.procedureColumnResult);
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
      acct     = (String)params.elementAt(0);
      expDate  = (String)params.elementAt(1);
      amount   = (String)params.elementAt(2);
      street   = (String)params.elementAt(3);
      zip      = (String)params.elementAt(4);

      // Preferences load on every call. A key missing from a later file keeps the value an earlier
      // call set on this instance.
      String preferencesFile = (String)params.elementAt(5);
      // Load the current preferences for this module
      this.getPreferencesFromFile(preferencesFile);
      
      // Point the VeriSign SDK at the certificate directory
      pn.SetCertPath(certPath);

      // Initialize the VeriSign SDK
      pn.CreateContext(hostName, hostPort, timeOut, proxyAddress, 
                       proxyPort, proxyLogon, proxyPassword);

      // Built after the preferences load because vendor, user and password come from them.
      status = pn.SubmitTransaction(this.buildParamList());
      // The map supplies status (RESPMSG) and authorization (AUTHCODE), and the raw reply becomes
      // remarks. A key absent from the reply adds null.
      Hashtable statusList = this.getResultStatus(status);

      // Add the result status to the vector
      output.addElement(statusList.get("RESPMSG"));
      output.addElement(statusList.get("AUTHCODE"));
      output.addElement(status);
    }
    catch (Exception e) {
      e.printStackTrace();

      // Failures still return three elements, matching status, authorization and remarks.
      output.addElement("Error: see logs for more info");
      output.addElement(e.getMessage());
      output.addElement("");
    }
    finally {
      pn.DestroyContext();
    }

    return(output);
  }
  
  //---------------------------------------------------------------------------
  // MISCELLANEOUS UTILITIES FUNCTIONS
  //---------------------------------------------------------------------------
  
  /**
   * Returns the amount as a string with two decimal places
   *
   * @param amount A string representing an amount
   *
   * @return Returns a two decimal place 'amount'
   */ 
  protected String getFormattedAmount(String amount)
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
    // Splits "K=V&K=V" pairs from left to right, and a repeated key keeps its last value. A value
    // is cut at the next '&' because length tags are not read here. A segment without '=' makes
    // substring throw.
    int index1 = 0, index2, index3;
    String key = null, value = null;
    boolean more = true;
    Hashtable map = new Hashtable();
    
    while (more)  {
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
    vendor = (String)manager.get("vendor");
    // Vendor, user and password have no defaults. A missing user makes filterString throw, while a
    // missing vendor or password is appended as the text "null".
    user = (String)manager.get("user");
    password = (String)manager.get("password");

    Object obj = manager.get("hostName");
    // hostName, certPath and partner keep their defaults when the key is missing or empty.
    if (obj != null && !obj.equals(""))
      hostName = (String)obj;

    obj = manager.get("certPath");
    if (obj != null && !obj.equals(""))
      certPath = (String)obj;

    obj = manager.get("partner");
    if (obj != null && !obj.equals(""))
      partner = (String)obj;

    obj = manager.get("timeOut");
    // These keys override on any non-null value, including an empty string. timeOut and proxyPort
    // must be stored as Integer, or the cast throws ClassCastException.
    if (obj != null)
      timeOut = (Integer)obj;

    // Proxy stuff
    obj = manager.get("proxyAddress");
    if (obj != null)
      proxyAddress = (String)obj;

    obj = manager.get("proxyLogon");
    if (obj != null)
      proxyLogon = (String)obj;

    obj = manager.get("proxyPassword");
    if (obj != null)
      proxyPassword = (String)obj;

    obj = manager.get("proxyPort");
    if (obj != null)
      proxyPort = (Integer)obj;
  }
 
  /*
    Returns the parameter list as specified by VeriSign. An example
    of a parameter list is

    TRXTYPE=S&TENDER=C&PARTNER=PayPal&VENDOR=paypal&USER=paypal&PWD=paypal&ACCT=5105105105105100&EXPDATE=0103&AMT=15.33&STREET=55 Main street&ZIP=08888
  */
  private String buildParamList()
  {
    StringBuffer parameterList = new StringBuffer(256);

    // TRXTYPE and TENDER are fixed and get no length tag. Only USER and STREET pass through
    // filterString.
    parameterList.append("TRXTYPE=");
    parameterList.append(trxType);
    parameterList.append("&TENDER=");
    parameterList.append(tender);
    appendKeyValueParam(parameterList, "PARTNER", partner);
    appendKeyValueParam(parameterList, "VENDOR", vendor);
    parameterList.append("&USER=");
    parameterList.append(this.filterString(user));
    appendKeyValueParam(parameterList, "PWD", password);

    appendKeyValueParam(parameterList, "ACCT", acct);
    appendKeyValueParam(parameterList, "EXPDATE", expDate);
    parameterList.append("&AMT=");
    parameterList.append(this.getFormattedAmount(amount));
    // Street and zip are optional and left out when null or empty.
    if (street != null && !street.equals(""))
      {
	parameterList.append("&STREET=");
	parameterList.append(this.filterString(street));
      }
    if (zip != null && !zip.equals(""))
      {
	appendKeyValueParam(parameterList, "ZIP", zip);
      }

    return(parameterList.toString());
  }

  private void appendKeyValueParam(StringBuffer p_stringBuffer, String p_key, String p_value)
  {
    // if the value contains & or =, the key is followed by the value's length
    p_stringBuffer.append("&").append(p_key);
    // Example: "a=b&c" is sent as "ACCT[5]=a=b&c". A null value skips the tag and is appended as
    // the text "null".
    if (p_value != null && (p_value.indexOf('&') != -1 || p_value.indexOf('=') != -1))
      p_stringBuffer.append("[").append(p_value.length()).append("]");
    p_stringBuffer.append("=").append(p_value);
  }

  private String filterString(String unfilteredString)
  {
    // Removes '&', '"' and '\'', and lets everything else through, including '='. A null input
    // throws NullPointerException.
    int length = unfilteredString.length();
    StringBuffer filteredString = new StringBuffer(length);
    char character;

    for (int i=0; i<length; i++) 
      {
	character = unfilteredString.charAt(i);
	
	if (! (character == '&' || character == '"' || character == '\'') )
	  filteredString.append(character);
      }

    return(filteredString.toString());
  }
}
