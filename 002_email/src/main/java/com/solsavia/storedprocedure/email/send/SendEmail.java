/*
 * Provides the shared flow for stored procedures that send one message.
 * executeProcedureWithParameters reads the six common header parameters by position. It then lets
 * the subclass read its own parameters through getClassParameters, builds the message with
 * createEmail and passes it to the subclass's sendEmail. The subclass code raises the two
 * protected counters, and they are returned with a Success or Failure status. The SMTP session is
 * built on first use from the smtp and envelope values and then reused by this instance.
 */
package com.solsavia.storedprocedure.email.send;

import com.solsavia.storedprocedure.StoredProcedure;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main abstract class for sending email.
 */
abstract public class SendEmail extends StoredProcedure {    
    
    protected Log _logger = LogFactory.getLog(this.getClass());
    
    protected Vector _resultArray;
    protected Connection _connection;
        
    protected String _from;
    protected String _replyTo;
    protected String _evpFrom;
    protected String _subject;
    protected String _smtp;
    
    protected String _body;

    /**
     * The base class never changes these counters; subclass sendEmail code raises them and
     * executeProcedureWithParameters reports them.
     */
    protected int _numberOfInvalidEmails = 0;
    protected int _emailSent = 0;

    private String _contentType;
    private Session _session;
    
    public void freeMemory() throws SQLException {
        _connection = null;
    }

    public String getProcedureType() {
        return "returnsResult";
    }
    
    /**
     * Declares the six inputs in the order executeProcedureWithParameters reads them (indices 0 to
     * 5), then the three result columns in the order the result vector is filled.
     */
    public void defineParamDescription() {
        addParamDescription("fromEmail", "The email's From value.");
        addParamDescription("replyToAddress", "The email's Reply-To value.");
        addParamDescription("evpFromAddress", "The email's envelope from value.");
        addParamDescription("subject", "The email's Subject value.");
        addParamDescription("content-Type", "The email's Content-type value (ex: 'text/plain', 'text/html').");
        addParamDescription("smtp", "The SMTP server name or IP address.");
        
        addParamDescription("Status","Returns success or error.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("NumberInvalidEmails","Returns the number of emails that could not be sent because they are not valid.", DatabaseMetaData.procedureColumnResult, "int");
        addParamDescription("NumberSentEmails","Returns the number of emails successfully sent.", DatabaseMetaData.procedureColumnResult, "int");
        }
    
    /**
     * Returns a three-element vector: status string, invalid count, sent count.
     */
    public Vector executeProcedureWithParameters(Vector params, Connection connection) throws Exception {
        _resultArray = new Vector();
        _connection = connection;
        
        _from           = (String)params.elementAt(0);
        _replyTo        = (String)params.elementAt(1);
        _evpFrom        = (String)params.elementAt(2);
        _subject        = (String)params.elementAt(3);
        _contentType    = (String)params.elementAt(4);
        _smtp           = (String)params.elementAt(5);
        
        // Runs outside the try, so an exception here, such as a failed database read in a
        // subclass, reaches the caller instead of producing a Failure status.
        getClassParameters(params);
        
        try {
            MimeMessage msg = createEmail();
            sendEmail(msg);
            _resultArray.addElement("Success");
        }
        catch (Exception e) {
            // Any failure while building or sending becomes a Failure status, and the counters
            // still report what was counted before the exception.
            if (_logger.isErrorEnabled()) _logger.error("Email can't be sent!", e);
            _resultArray.addElement("Failure");
        }
        
        _resultArray.addElement(new Integer(_numberOfInvalidEmails));
        _resultArray.addElement(new Integer(_emailSent));
        return _resultArray;
    }
    
    /**
     * A set of parameters needs to be set in order for the email to be sent.
     * 
     *  @param params - These parameters are specific to <code>SendEmail</code> subclasses.
     */
    abstract protected void getClassParameters(Vector params) throws Exception;
    
    /**
     * Represents the action that actually sends the email.
     * 
     * 
     * @param msg - The email
     * @throws Exception
     */
    abstract protected void sendEmail(MimeMessage msg) throws Exception;
    
    /**
     * This method sets all the headers for the email to be sent.
     * 
     * @return the built email
     */
    protected MimeMessage createEmail() throws MessagingException {
        MimeMessage msg = new MimeMessage(getSession());
        msg.setText(_body);
        // The value comes from getContentType, so a caller can pass 'text/html' and an empty value
        // still yields text/plain.
        msg.setHeader("Content-Type", getContentType());
        msg.setFrom(new InternetAddress(_from));
        msg.setSubject(_subject);
        msg.setSentDate(Calendar.getInstance().getTime());
        //TODO: Add the functionality to support replyTo for multiple addresses
        if (_replyTo != null && !_replyTo.equals("")) {
            // Reply-To is set only for a non-empty value; an address InternetAddress cannot parse
            // throws AddressException, which becomes a Failure status.
            msg.setReplyTo(getAddressArrayFromString(_replyTo));
        }
        return msg;
    }
    
    protected InternetAddress[] getAddressArrayFromString(String email) throws AddressException {
        InternetAddress[] emailArray = new InternetAddress[1];
        emailArray[0] = new InternetAddress(email);
        return emailArray;
    }
    
    /**
     * Null and empty both map to text/plain, and the default is written back to the field.
     */
    protected String getContentType() {
        if (_contentType == null || _contentType.equals("")) {
            _contentType = "text/plain"; // default value
        }
        return _contentType;
    }
    
    /**
     * Session.getInstance with a null authenticator creates a new session rather than the shared
     * default one.
     */
    private Session getSession() {
        if (_session == null) { // no need to process this code more then once
            // a copy, so that calls running together don't share their host and envelope
            Properties props = new Properties(System.getProperties());
            props.put("mail.smtp.host", _smtp);
            // An empty envelope sender falls back to the From address, and the field keeps that
            // value afterwards.
            if (_evpFrom == null || _evpFrom.equals("")) {
                _evpFrom = _from; // default value
            }
            props.put("mail.smtp.from", _evpFrom);
            _session = Session.getInstance(props, null);
        }
        return _session;
    }
    
    public Log getLogger() {
        return _logger;
    }
}
