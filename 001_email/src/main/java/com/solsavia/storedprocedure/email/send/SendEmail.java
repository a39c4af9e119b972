/*
 * Runs as a stored procedure that builds one MIME email from positional call parameters, hands it
 * to a subclass to deliver, and returns three values: a status string, the invalid-address count
 * and the sent count. executeProcedureWithParameters reads the six shared parameters and splits
 * the smtp parameter into host, user and password. It then lets the subclass read its own
 * parameters, creates the JavaMail session and the message, and finally calls sendEmail. The
 * subclass works through the protected fields: it must set _body in getClassParameters and raise
 * the two counters while it sends.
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

public abstract class SendEmail
	extends
		StoredProcedure
{
	/**
	 * Uses the runtime class, so log output is filed under the concrete subclass's name.
	 */
	protected Log			_logger			= LogFactory
													.getLog(this.getClass());
	/**
	 * Rebuilt on each call to executeProcedureWithParameters and handed back to the caller as the
	 * result row.
	 */
	protected Vector		_resultArray;
	protected Connection	_connection;
	// Email parameters
	protected String		_smtpUser, _smtpPassword, _from, _replyTo,
			_evpFrom, _subject, _smtp, _body;
	/**
	 * Raised by the subclass while sending; both counters are appended whatever the status, so a
	 * failure part way through still reports the partial counts.
	 */
	protected int			_numberOfInvalidEmails = 0;
	protected int			_emailSent			   = 0;
	
	private String			_contentType;
	private Session			_session;
	
	public void freeMemory()
		throws SQLException
	{
		// Only drops the reference; the connection belongs to the caller and is not closed here.
		_connection = null;
	}
	
	public String getProcedureType()
	{
		return "returnsResult";
	}
	
	/**
	 * Input descriptions are added in the same order as the positional parameters read in
	 * executeProcedureWithParameters (fromEmail is index 0, smtp index 5); the last three describe
	 * the result values in the order they are appended.
	 */
	public void defineParamDescription()
	{
		addParamDescription("fromEmail", "The email's From value.");
		addParamDescription("replyToAddress", "The email's Reply-To value.");
		addParamDescription("evpFromAddress",
			"The email's envelope from value.");
		addParamDescription("subject", "The email's Subject value.");
		addParamDescription("content-Type",
			"The email's Content-type value (ex: 'text/plain', 'text/html').");
		addParamDescription(
			"smtp",
			"The SMTP server name or IP address. To use user authentification use pattern: smtp.host.com:user:password");
		addParamDescription("Status", "Returns success or error.",
			DatabaseMetaData.procedureColumnResult);
		addParamDescription(
				"NumberInvalidEmails",
				"Returns the number of emails that could not be sent because they are not valid.",
				DatabaseMetaData.procedureColumnResult, "int");
		addParamDescription("NumberSentEmails",
				"Returns the number of emails successfully sent.",
				DatabaseMetaData.procedureColumnResult, "int");
	}
	
	public Vector executeProcedureWithParameters(Vector params,
		Connection connection)
		throws Exception
	{
		_resultArray = new Vector();
		_connection = connection;
		
		_from = (String) params.elementAt(0);
		_replyTo = (String) params.elementAt(1);
		_evpFrom = (String) params.elementAt(2);
		_subject = (String) params.elementAt(3);
		_contentType = (String) params.elementAt(4);
		// Runs before the try, so a parameter of the wrong type or too short a vector propagates
		// as an exception instead of producing a Failure row.
		parseSMTP((String) params.elementAt(5));
		// The subclass reads its own parameters here and must set _body, which createEmail uses
		// next.
		getClassParameters(params);
		
		try
		{
			// The session must exist first, since createEmail builds the message on getSession().
			_session = createSession();
			MimeMessage msg = createEmail();
			sendEmail(msg);
			_resultArray.addElement("Success");
			if (_logger.isInfoEnabled())
				_logger.info("Email successfully sent!");
		}
		catch (Exception e)
		{
			if (_logger.isErrorEnabled())
				_logger.error("Email can't be sent!", e);
			// Any exception from session, message or delivery is logged and reported as Failure
			// instead of being thrown.
			_resultArray.addElement("Failure");
		}
		_resultArray.addElement(new Integer(_numberOfInvalidEmails));
		_resultArray.addElement(new Integer(_emailSent));
		return _resultArray;
	}
	
	protected abstract void getClassParameters(Vector p_params)
		throws Exception;
	
	protected abstract void sendEmail(MimeMessage p_msg)
		throws Exception;
	
	protected MimeMessage createEmail()
		throws MessagingException
	{
		MimeMessage msg = new MimeMessage(this.getSession());
		
		msg.setText(_body);
		// Set after setText, so this header replaces the text/plain type that setText gives the
		// message.
		msg.setHeader("Content-Type", this.getContentType());
		msg.setFrom(new InternetAddress(_from));
		msg.setSubject(_subject);
		msg.setSentDate(Calendar.getInstance().getTime());
		// A null or empty reply-to leaves both Reply-To and Errors-To unset.
		if (_replyTo != null && !_replyTo.equals(""))
		{
			msg.setReplyTo(getAddressArrayFromString(_replyTo)); /* replyTo */
			msg.setHeader("Errors-To", _replyTo);
		}
		return msg;
	}
	
	protected InternetAddress[] getAddressArrayFromString(String email)
		throws AddressException
	{
		// Wraps exactly one address; a malformed string throws AddressException.
		InternetAddress[] emailArray = new InternetAddress[1];
		emailArray[0] = new InternetAddress(email);
		return emailArray;
	}
	
	/**
	 * Internal method to ensure a valid content type.
	 * 
	 * @return A default content-type of "text/plain" if one has not previously
	 *         been defined
	 */
	protected String getContentType()
	{
		// The default is stored back in the field, so later calls also return text/plain.
		if (_contentType == null || _contentType.equals(""))
			_contentType = "text/plain";
		return _contentType;
	}
	
	/**
	 * This helper method creates the "server session" needed for JavaMail to
	 * function properly. It is called internally and as long as all parameters
	 * are properly defined, will return a "good" sessionn.
	 */
	protected Session createSession()
		throws MessagingException
	{
		// a copy, so that this call's host, envelope and login don't stay for the next
		Properties props = new Properties(System.getProperties());
		props.put("mail.smtp.host", this._smtp);
		
		if (_logger.isInfoEnabled())
			_logger.info("Trying to connect to SMTP server " + _smtp);
		
		if (_evpFrom != null && !_evpFrom.equals(""))
		{
			props.put("mail.smtp.from", _evpFrom);
			if (_logger.isInfoEnabled())
				_logger.info("Setting email envelope to " + _evpFrom);
		}
		
		SMTPAuthenticator authenticator = null;
		
		// A parameter in the form host:user still turns on auth, with a null password in the
		// authenticator.
		if (_smtpUser != null)
		{
			props.put("mail.smtp.auth", "true");
			authenticator = new SMTPAuthenticator(_smtpUser, _smtpPassword);
			if (_logger.isInfoEnabled())
				_logger.info("Connecting to SMTP server with user " + _smtpUser);
		}
		
		// A null authenticator is accepted, giving a session that does not log in.
		Session session = Session.getInstance(props, authenticator);
		session.setDebug(false);
		
		return session;
	}
	
	// Change the smtp parameter to be able to use user authentification
	private String parseSMTP(String p_smtpParameter)
	{
		String result = p_smtpParameter;
		_smtp = p_smtpParameter;
		// Reset on every call so credentials from an earlier call never carry over to one that has
		// none.
		_smtpUser = null;
		_smtpPassword = null;
		
		if (p_smtpParameter != null)
		{
			// Example: smtp.host.com:me:pa:ss gives host smtp.host.com, user me and password
			// pa:ss, because only the first colon after the user splits; smtp.host.com alone
			// leaves user and password null.
			int userSmtpIndex = p_smtpParameter.indexOf(":");
			if (userSmtpIndex != -1)
			{
				_smtp = p_smtpParameter.substring(0, userSmtpIndex);
				
				String endString = p_smtpParameter
						.substring(userSmtpIndex + 1);
				int passwordSmtpIndex = endString.indexOf(":");
				if (passwordSmtpIndex != -1)
				{
					_smtpUser = endString.substring(0, passwordSmtpIndex);
					_smtpPassword = endString
							.substring(passwordSmtpIndex + 1);
				}
				else
				{
					_smtpUser = endString;
				}
			}
		}
		
		return result;
	}
	
	public Log getLogger()
	{
		return _logger;
	}
	
	public Session getSession()
	{
		return _session;
	}
	
	public String getSMTP()
	{
		return _smtp;
	}
} // Class SendEmail
