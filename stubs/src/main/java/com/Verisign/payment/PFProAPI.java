/*
 * Stand-in for the VeriSign PFPro SDK, which no registry serves: it holds only the members that
 * 004_verisign calls, connects nowhere and declines every payment (see README).
 */
package com.Verisign.payment;

import java.util.Hashtable;

/**
 * Reads a request of NAME=value pairs joined by '&', where NAME[n]=value means that the value
 * is the next n characters, and answers with pairs of its own: RESULT=23 without an account
 * number, else RESULT=12 (declined), or RESULT=0 (approved) once a test has called
 * setApproving(true). AVSADDR, AVSZIP and CVV2MATCH tell that a STREET, ZIP and CVV2 came.
 */
public class PFProAPI
{
  private static boolean _approving = false;

  /**
   * For tests only: no run of the procedures calls it.
   */
  public static void setApproving(boolean p_approving)
  {
    _approving = p_approving;
  }

  public void SetCertPath(String p_certPath)
  {
  }

  public void CreateContext(String p_hostName, int p_hostPort, int p_timeOut, String p_proxyAddress,
                            int p_proxyPort, String p_proxyLogon, String p_proxyPassword)
  {
  }

  public String SubmitTransaction(String p_parameters)
  {
    Hashtable request = new Hashtable();
    int index = 0;

    while (index < p_parameters.length())
    {
      int equals = p_parameters.indexOf('=', index);
      String name = p_parameters.substring(index, equals);
      int end;
      int bracket = name.indexOf('[');

      if (bracket != -1)
      {
        end = equals + 1 + Integer.parseInt(name.substring(bracket + 1, name.indexOf(']')));
        name = name.substring(0, bracket);
      }
      else
      {
        end = p_parameters.indexOf('&', equals);
        if (end == -1)
          end = p_parameters.length();
      }
      request.put(name, p_parameters.substring(equals + 1, end));
      index = end + 1;
    }

    String account = (String)request.get("ACCT");
    if (account == null || account.equals(""))
      return("RESULT=23&RESPMSG=Invalid account number");

    StringBuffer reply = new StringBuffer(128);
    reply.append(_approving ? "RESULT=0" : "RESULT=12");
    reply.append("&PNREF=V").append(request.get("TRXTYPE")).append(request.get("AMT"));
    if (_approving)
      reply.append("&RESPMSG=Approved&AUTHCODE=").append(account.substring(Math.max(0, account.length() - 4)))
           .append(request.get("EXPDATE"));
    else
      reply.append("&RESPMSG=Declined");
    if (request.containsKey("STREET"))
      reply.append("&AVSADDR=Y");
    if (request.containsKey("ZIP"))
      reply.append("&AVSZIP=Y");
    if (request.containsKey("CVV2"))
      reply.append("&CVV2MATCH=Y");

    return(reply.toString());
  }

  public void DestroyContext()
  {
  }
}
