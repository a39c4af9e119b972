package com.solsavia.storedprocedure.email.fetch;

import com.solsavia.storedprocedure.StoredProcedure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FetchEmailFromPop extends StoredProcedure {

	/**
	 * Commons logging
	 */
	protected Log _logger = LogFactory.getLog(this.getClass());

	/**
	 * POP3 manager
	 */
	protected POPManager _popManager;

	/**
	 * Statement for database update
	 */
	private PreparedStatement _preparedStatement;

	/**
	 * Implementation variable. Current message
	 */
	private Message _message;

	/**
	 * Implementation variable. Email's subject
	 */
	private String _emailSubject;
	
	/**
	 * Implementation variable. Email's TO
	 */
	private String _emailTo;
	
	/**
	 * Implementation variable. Email's FROM
	 */
	private String _emailFrom;
	
	/**
	 * Implementation variable. Email's FROM with personal name
	 */
	private String _emailFromWithPersonal;

	/**
	 * Implementation variable. Email's CC
	 */
	private String _emailCC;

	/**
	 * Implementation variable. Email's content type
	 */
	private String _emailContentType;

	/**
	 * Implementation variable. Name of database table where email will be saved
	 */
	private String _tableName;
	
	/**
	 * Implementation variable. Name of column where subject will be saved
	 */
	private String _subjectColName;
	
	/**
	 * Implementation variable. Name of column where TO will be saved
	 */
	private String _toColName;
	
	/**
	 * Implementation variable. Name of column where FROM will be saved
	 */
	private String _fromColName;
	
	/**
	 * Implementation variable. Name of column where full FROM will be saved, with personal
	 */
	private String _fullFromColName;
	
	/**
	 * Implementation variable. Name of column where the sent date will be saved
	 */
	private String _dateColName;
	
	/**
	 * Implementation variable. Name of column where CC will be saved
	 */
	private String _ccColName;
	
	/**
	 * Implementation variable. Name of column where content-type will be saved
	 */
	private String _contentTypeColName;
	
	/**
	 * Implementation variable. Name of column where email body will be saved (binary stream)
	 */
	private String _bodyColName;
	
	/**
	 * Implementation variable. Name of column where text version of email body will be saved (character stream) 
	 */
	private String _textColName;
	
	/**
	 * Implementation variable. Name of column where parent email, if available, will be saved 
	 */
	private String _parentColName;
	
	/**
	 * Implementation variable. Name of column where flag will be saved
	 */
	private String _flagColName;
	
	/**
	 * Implementation variable. Value of the flag
	 */
	private String _emailFlagValue;
	
	/**
	 * Implementation variable. Cache value for email sent time
	 */
	private Timestamp _emailSentTime;
	
	/**
	 * Implementation variable. Cache value for email body
	 */
	private InputStream _emailBody;
	
	/**
	 * Implementation variable. Cache value for email body.
	 */
	private Reader _emailBodyAsReader;
	
	/**
	 * Implementation variable. Cache value for email body.
	 */
	private String _emailBodyAsText;
	
	/**
	 * Implementation variable. Cache value for parent id.
	 */
	private Object _parentID;

	/**
	 * Database Connection
	 */
	protected Connection _connection;

	/**
	 * Number of emails to fetch.
	 */
	protected int _numberOfEmailsToFetch;

	/**
	 * Max number of emails to fetch per execution. 0 for unlimited fetch
	 */
	protected int _maxNumberOfEmails;

	/**
	 * Total number of emails in POP 3
	 */
	protected int _numberOfEmailsInPOP;

	/**
	 * @see com.solsavia.storedprocedure.StoredProcedure#freeMemory()
	 */
	public void freeMemory() throws Exception {
		// The connection is only dropped here, not closed; it is the one passed in by the caller
		// of executeProcedureWithParameters.
		_connection = null;

		// Closing the POP manager expunges every message flagged DELETED in the fetch loop, so
		// messages leave the server only here. This also runs after a failure, so messages saved
		// before the failing one are still removed.
		if (_popManager != null) {
			_popManager.freeMemory();
			_popManager = null;
		}

		if (_preparedStatement != null) {
			_preparedStatement.close();
			_preparedStatement = null;
		}
	}

	/**
	 * @see com.solsavia.storedprocedure.StoredProcedure#getProcedureType()
	 */
	public String getProcedureType() {
		return "returnsResult";
	}

	/**
	 * @see com.solsavia.storedprocedure.StoredProcedure#getProcedureName()
	 */
	public String getProcedureName() {
		return "FetchEmailFromPop";
	}

	/**
	 * @see com.solsavia.storedprocedure.StoredProcedure#defineParamDescription()
	 */
	public void defineParamDescription() {
		addParamDescription("pop_server", "The POP server name.");
		addParamDescription("pop_login", "The POP login.");
		addParamDescription("pop_password", "The POP password.");
		addParamDescription("target_table", "The database table name where the email will be stored.");
		addParamDescription("subject_col_name", "The column name to store the message SUBJECT.");
		addParamDescription("to_col_name", "The column name to store the message TO value.");
		addParamDescription("from_col_name", "The column name to store the message FROM value.");
		addParamDescription("full_from_col_name", "The column name to store the message FROM value.");
		addParamDescription("date_col_name", "The column name to store the message DATE value.");
		addParamDescription("cc_col_name", "The column name to store the message CC value.");
		addParamDescription("contentType_col_name", "The column name to store the message content type.");
		addParamDescription("body_col_name", "The column name to store the message body. This column should be an object column type.");
		addParamDescription("message_text_col_name", "The column name to store the message body as text. This column should be an object or text column type.");
		addParamDescription("parentPK_col_name", "The column name to store the parent message, if applicable.");
		addParamDescription("set_flag_col_name", "The column to flag this message as being a newly retrieved message.");
		addParamDescription("set_flag_value", "Contains the default value.");
		addParamDescription("email_fetch_limit", "The maximum number of email messages to fetch.");

		addParamDescription("status", "Success or Error.", DatabaseMetaData.procedureColumnResult);
		addParamDescription("numberFetchedEmails", "The number of successfully fetched email.", DatabaseMetaData.procedureColumnResult, "int");
		addParamDescription("remainingNumberOfEmails", "Returns the number of remaining email messages in the POP.", DatabaseMetaData.procedureColumnResult, "int");

	}

	/**
	 * @see com.solsavia.storedprocedure.StoredProcedure#requiresDatabaseConnection()
	 */
	public boolean requiresDatabaseConnection() {
		return true;
	}

	/**
	 * The procedure executes in the following order: 1. Initializes the POP manager, connects to the POP 3 server and fetches all new messages found.
	 * 2. Tests whether there are pending, new messages to be processed. 3. Reads the remaining parameters ONLY if there are new messages to be processed.
	 * 4. Executes a loop, processing all new messages available to be fetched, down to the limit specified by getNumberOfEmailsToFetch(). Each email
	 * fetched is flagged for deletion. 5. Deletes all flagged messages when the POP manager is freed.
	 * 
	 * @see com.solsavia.storedprocedure.StoredProcedure#executeProcedureWithParameters(java.util.Vector, java.sql.Connection)
	 */
	public Vector executeProcedureWithParameters(Vector param, Connection connection) throws Exception {
		Vector resultArray = new Vector();
		_connection = connection;
		int numberOfFetchedEmails = 0;

		try {
			_popManager = new POPManager();
			// Parameters are read by position in the order defineParamDescription lists them: 0 to
			// 2 are server, login and password.
			_popManager.fetch((String) param.elementAt(0), (String) param.elementAt(1), (String) param.elementAt(2));

			Message[] messages;

			// This first count runs before email_fetch_limit is read, so it uses whatever
			// _maxNumberOfEmails already holds (0, meaning unlimited, on a new instance). It only
			// decides whether the table parameters are read at all.
			_numberOfEmailsInPOP = getNumberOfEmailsInPOP();
			_numberOfEmailsToFetch = getNumberOfEmailsToFetch();

			if (_logger.isInfoEnabled()) {
				_logger.info("Number of emails to fetch: " + _numberOfEmailsToFetch);
			}

			// With an empty POP the remaining parameters are never read, and the result is
			// Success, 0, 0.
			if (_numberOfEmailsToFetch > 0) {
				_tableName = (String) param.elementAt(3);
				_subjectColName = (String) param.elementAt(4);
				_toColName = (String) param.elementAt(5);
				_fromColName = (String) param.elementAt(6);
				_fullFromColName = (String) param.elementAt(7);
				_dateColName = (String) param.elementAt(8);
				_ccColName = (String) param.elementAt(9);
				_contentTypeColName = (String) param.elementAt(10);
				_bodyColName = (String) param.elementAt(11);
				_textColName = (String) param.elementAt(12);
				_parentColName = (String) param.elementAt(13);
				_flagColName = (String) param.elementAt(14);
				_emailFlagValue = (String) param.elementAt(15);
				// email_fetch_limit must be a decimal integer string. A null or non-numeric value
				// throws NumberFormatException, which is reported as Failure with nothing fetched.
				_maxNumberOfEmails = Integer.parseInt((String) param.elementAt(16));
				// apply the fetch limit now that it is known
				_numberOfEmailsToFetch = getNumberOfEmailsToFetch();

				// Indexing up to _numberOfEmailsToFetch stays within this array: that count never
				// exceeds the folder's message count, and the array is filled whenever that count
				// is above zero.
				messages = _popManager.getMessages();

				for (int i = 0; i < _numberOfEmailsToFetch; i++) {
					if (_logger.isInfoEnabled()) {
						_logger.info("**************** Processing email number: " + (i + 1) + " ****************");
					}

					processMsg(messages[i]);
					// The flag is set only after the row is saved. A message whose insert throws
					// stays unflagged and the loop stops there, so it and every later message stay
					// on the server.
					messages[i].setFlag(Flags.Flag.DELETED, true);
					numberOfFetchedEmails++;
				}
			}

			resultArray.addElement("Success");
			// After a full loop _numberOfEmailsToFetch equals numberOfFetchedEmails. With 12
			// messages and a limit of 5, this reports 5 fetched and 7 remaining.
			resultArray.addElement(new Integer(_numberOfEmailsToFetch));
			resultArray.addElement(new Integer(_numberOfEmailsInPOP - _numberOfEmailsToFetch));
		} catch (Exception e) {
			if (_logger.isErrorEnabled()) {
				_logger.error(e);
			}

			resultArray.addElement("Failure");
			resultArray.addElement(new Integer(numberOfFetchedEmails));
			// The remaining count includes the message that failed and every message after it.
			resultArray.addElement(new Integer(_numberOfEmailsInPOP - numberOfFetchedEmails));
			// The finally block still runs after this return, so the folder is closed and flagged
			// messages are deleted.
			return resultArray;
		} finally {
			freeMemory();
		}

		return resultArray;
	}

	/**
	 * Processes a specific message. Extracts the following message data: To, From, Content type, subject and date.body
	 * 
	 * @param message
	 *            message to be processed
	 */
	protected void processMsg(Message message) throws Exception {
		// Each getter caches its value in a field and reloads only while that field is null. Every
		// cache must be cleared here, or the previous message's values would be written into this
		// row.
		_message = message;
		_emailSubject = null;
		_emailTo = null;
		_emailFrom = null;
		_emailFromWithPersonal = null;
		_emailCC = null;
		_emailContentType = null;
		_emailSentTime = null;
		_parentID = null;
		_emailBody = null;
		_emailBodyAsReader = null;
		_emailBodyAsText = null;

		// Parameters are bound in the same column order getPreparedStatement uses, and a skipped
		// column takes no index. JDBC indexes start at 1. With only subject and date configured,
		// subject binds to 1 and date to 2.
		int index = 1;
		if (!skipColumn(_subjectColName)) {
			getPreparedStatement().setString(index++, getEmailSubject());
		}

		if (!skipColumn(_toColName)) {
			getPreparedStatement().setString(index++, getEmailTo());
		}

		if (!skipColumn(_fromColName)) {
			getPreparedStatement().setString(index++, getEmailFrom());
		}
		
		if (!skipColumn(_fullFromColName)) {
			getPreparedStatement().setString(index++, getEmailFromWithPersonal());
		}

		if (!skipColumn(_dateColName)) {
			getPreparedStatement().setTimestamp(index++, getEmailSentTime());
		}

		if (!skipColumn(_ccColName)) {
			getPreparedStatement().setString(index++, getEmailCC());
		}
		
		if (!skipColumn(_contentTypeColName)) {
			getPreparedStatement().setString(index++, getEmailContentType());
		}

		if (!skipColumn(_bodyColName)) {
			// Null is bound when the message body is empty.
			getPreparedStatement().setObject(index++, getEmailBody());
		}

		if (!skipColumn(_textColName)) {
			getPreparedStatement().setObject(index++, getEmailBodyAsReader());
		}
		
		if (!skipColumn(_parentColName)) {
			// The parent lookup queries the target table before this message is inserted by
			// executeUpdate, so a message never matches its own row.
			getPreparedStatement().setObject(index++, getParentID());
		}

		if (!skipColumn(_flagColName)) {
			// The flag column is always the last placeholder, so the index is not advanced.
			getPreparedStatement().setString(index, getEmailFlagValue());
		}

		if (_logger.isInfoEnabled()) {
			_logger.info("Trying to save email to database...");
		}

		getPreparedStatement().executeUpdate();

		if (_logger.isInfoEnabled()) {
			_logger.info("Email successfully saved!");
		}
	}

	protected String getEmailFrom() {
		// A header that cannot be read leaves null, which is bound to the column. A null result is
		// looked up again on the next call.
		if (_emailFrom == null) {
			try {
				Address[] arrayFrom = _message.getFrom();
				_emailFrom = getEmailAddressFor(arrayFrom, false);

				if (_logger.isDebugEnabled()) {
					_logger.debug("Email's 'FROM' address: " + _emailFrom);
				}
			} catch (MessagingException e) {
				_logger.error("Could not retrieve email 'FROM' header", e);
			}
		}
		return _emailFrom;
	}
	
	protected String getEmailFromWithPersonal() {
		if (_emailFromWithPersonal == null) {
			try {
				Address[] arrayFrom = _message.getFrom();
				_emailFromWithPersonal = getEmailAddressFor(arrayFrom, true);

				if (_logger.isDebugEnabled()) {
					_logger.debug("Email's 'FROM' address with personal: " + _emailFromWithPersonal);
				}
			} catch (MessagingException e) {
				_logger.error("Could not retrieve email 'FROM' with personal header", e);
			}
		}
		return _emailFromWithPersonal;
	}

	protected String getEmailTo() {
		if (_emailTo == null) {
			try {
				// getRecipients returns null when there is no TO header, so the column gets null
				// rather than an empty string.
				Address[] arrayTo = _message.getRecipients(Message.RecipientType.TO);
				_emailTo = getEmailAddressFor(arrayTo, false);

				if (_logger.isDebugEnabled()) {
					_logger.debug("Email's 'TO' address: " + _emailTo);
				}
			} catch (MessagingException e) {
				_logger.error("Could not retrieve email 'TO' header", e);
			}
		}
		return _emailTo;
	}

	protected String getEmailCC() {
		if (_emailCC == null) {
			try {
				Address[] arrayCC = _message.getRecipients(Message.RecipientType.CC);
				_emailCC = getEmailAddressFor(arrayCC, false);

				if (_logger.isDebugEnabled()) {
					_logger.debug("Email's 'CC' address: " + _emailCC);
				}
			} catch (MessagingException e) {
				_logger.warn("Could not retrieve email 'CC' header", e);
			}
		}
		return _emailCC;
	}

	protected String getEmailSubject() {
		if (_emailSubject == null) {
			try {
				_emailSubject = _message.getSubject();

				if (_logger.isDebugEnabled()) {
					_logger.debug("Email's subject: " + _emailSubject);
				}
			} catch (MessagingException e) {
				_logger.error("Could not retrieve email's subject", e);
			}
		}
		return _emailSubject;
	}
	
	protected String getEmailContentType() {
		if (_emailContentType == null) {
			try {
				_emailContentType = _message.getContentType();

				if (_logger.isDebugEnabled()) {
					_logger.debug("Email's content type: " + _emailContentType);
				}
			} catch (MessagingException e) {
				_logger.error("Could not retrieve email 'Content-Type' header", e);
			}
		}
		return _emailContentType;
	}

	protected Timestamp getEmailSentTime() {
		if (_emailSentTime == null) {
			try {
				// A message without a Date header stores null.
				if (_message.getSentDate() != null) {
					_emailSentTime = new Timestamp(_message.getSentDate().getTime());
				}

				if (_logger.isDebugEnabled()) {
					_logger.debug("Email's sent date: " + _emailSentTime);
				}
			} catch (MessagingException e) {
				_logger.error("Could not retrieve email sent time header", e);
			}
		}
		return _emailSentTime;
	}

	/**
	 * Failures are rethrown so this message is neither saved nor flagged.
	 */
	protected InputStream getEmailBody() throws Exception {
		try {
			if (_emailBody == null) {
				_emailBody = getMessageAsInputStream(_message);
			}
		} catch (Exception e) {
			_logger.error("Could not retrieve email body as binary stream", e);
			throw e;
		}
		
		return _emailBody;
	}
	
	protected String getEmailBodyAsText() throws Exception {
		if (_emailBodyAsText == null) {
			StringBuffer buffer = new StringBuffer();
			try {
				// HTML parts are included, so the text column may contain markup.
				extractPlainTextFromContent(buffer, _message.getContent(), true);
				_emailBodyAsText = buffer.toString();
			} catch (Exception e) {
				_logger.error("Could not retrieve email body as text", e);
				throw e;
			} 
		}
		
		return _emailBodyAsText;
	}
	
	protected Reader getEmailBodyAsReader() throws Exception {
		if (_emailBodyAsReader == null) {
			try {
				// The reader wraps the cached text, so the body is extracted only once even when
				// both text getters are used.
				_emailBodyAsReader = new StringReader(getEmailBodyAsText());
			} catch (Exception e) {
				_logger.error("Could not retrieve email body as reader", e);
				throw e;
			}
		}
		
		return _emailBodyAsReader;
	}
	
	protected String getEmailFlagValue() {
		return _emailFlagValue;
	}
	
	protected Object getParentID() throws Exception {
		if (_parentID == null) {
			// The lookup needs both the subject column, to match on, and the date column, to order
			// by. If either is missing, no query runs and the parent stays null.
			if (!skipColumn(_dateColName) && !skipColumn(_subjectColName)) {
				if (getEmailSubject() != null) {			
					// Only one leading reply prefix is removed, so "Re: Re: Budget" looks for rows
					// whose subject is "Re: Budget".
					String originalSubject = getOriginalSubject(getEmailSubject());
					
					String sql = "SELECT _rowid FROM " + _tableName + " WHERE " + _subjectColName + " = ?" + 
									" ORDER BY " + _dateColName + " DESC TAIL 1";
					
					PreparedStatement statement = _connection.prepareStatement(sql);
					try {
						statement.setString(1, originalSubject);
						ResultSet rs = statement.executeQuery();					
						
						if (rs.next()) {
							// When no earlier row matches, the parent stays null.
							_parentID = rs.getObject(1);
						}
					} finally {
						statement.close();
					}
					
					if (_logger.isDebugEnabled()) {
						_logger.debug("Email's parent's email primary key: " + _parentID);
					}
					
				}
			}
		}
		
		return _parentID;
	}

	public PreparedStatement getPreparedStatement() throws Exception {
		// The statement is built for the first message and reused for every later message of the
		// run. Its column set is fixed from then on.
		if (_preparedStatement == null) {

			StringBuffer columnsBuffer = new StringBuffer(512);
			StringBuffer valuesBuffer = new StringBuffer(512);
			columnsBuffer.append("INSERT INTO ").append(_tableName).append(" (");

			buildQuery(_subjectColName, columnsBuffer, valuesBuffer);
			buildQuery(_toColName, columnsBuffer, valuesBuffer);
			buildQuery(_fromColName, columnsBuffer, valuesBuffer);
			buildQuery(_fullFromColName, columnsBuffer, valuesBuffer);
			buildQuery(_dateColName, columnsBuffer, valuesBuffer);
			buildQuery(_ccColName, columnsBuffer, valuesBuffer);
			buildQuery(_contentTypeColName, columnsBuffer, valuesBuffer);
			buildQuery(_bodyColName, columnsBuffer, valuesBuffer);
			buildQuery(_textColName, columnsBuffer, valuesBuffer);
			buildQuery(_parentColName, columnsBuffer, valuesBuffer);			
			buildQuery(_flagColName, columnsBuffer, valuesBuffer);

			columnsBuffer.append(") VALUES (");
			valuesBuffer.append(")");

			String sql = columnsBuffer.toString() + valuesBuffer.toString();

			if (_logger.isDebugEnabled()) {
				_logger.debug("Creating PreparedStatement: " + sql);
			}

			_preparedStatement = _connection.prepareStatement(sql);
		}

		return _preparedStatement;
	}

	private void buildQuery(String columnName, StringBuffer columnsBuffer, StringBuffer valuesBuffer) {
		if (!skipColumn(columnName)) {
			// valuesBuffer stays empty until the first included column, so its length tells
			// whether a separator is needed; columnsBuffer already holds the INSERT prefix. With
			// subject and date only, this gives "INSERT INTO t (subj, date) VALUES (?, ?)".
			if (valuesBuffer.length() != 0) {
				columnsBuffer.append(", ");
				valuesBuffer.append(", ");
			}

			columnsBuffer.append(columnName);
			valuesBuffer.append("?");
		}
	}

	/**
	 * Returns false if the column is not to be skipped
	 * 
	 * @param columnName
	 *            Column name
	 */
	private boolean skipColumn(String columnName) {
		// A null or empty column name leaves the column out of both the INSERT and the parameter
		// binding.
		if (columnName != null && !columnName.equals("")) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the given addresses as a comma separated String.
	 * 
	 * @param addressArray
	 *            Addresses
	 * @param includePersonal
	 *            Whether the personal name is included
	 * 
	 * @return Addresses in a comma separated String format, or null if no array is given
	 */
	public static String getEmailAddressFor(Address[] addressArray, boolean includePersonal) {
		String result = null;

		if (addressArray != null) {
			int size = addressArray.length;
			InternetAddress address = null;
			StringBuffer buffer = new StringBuffer();

			if ((addressArray != null) && (size > 0)) {
				for (int i = 0; i < size; i++) {
					// Every element must be an InternetAddress; any other Address type throws
					// ClassCastException.
					address = (InternetAddress) addressArray[i];

					if (i > 0) {
						buffer.append(",");
					}

					if (includePersonal) {
						buffer.append(address.toString());
					} else {
						buffer.append(address.getAddress());
					}
				}
			}

			result = buffer.toString();
		}

		return result;
	}

	/**
	 * This method removes the 'RE:' prefix from the original string, if found.
	 * 
	 * @param str
	 *            Original string.
	 * @return The original subject.
	 */
	public static String getOriginalSubject(String str) {
		String result = str;

		if (str != null) {
			// The prefix is matched case-insensitively and only at the very start of the subject.
			int index = str.toUpperCase().indexOf("RE:");

			if (index == 0) {
				// Everything after the first space is kept, so "RE: Budget" gives "Budget". A
				// subject with no space is returned unchanged.
				int originalSubjectIndex = str.indexOf(' ', index);

				if (originalSubjectIndex != -1) {
					result = str.substring(originalSubjectIndex + 1);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the number of emails to be fetched. Override this method to redefine the number of emails to fetch.
	 * 
	 * @return number of emails to be fetched
	 */
	protected int getNumberOfEmailsToFetch() {
		int result = _numberOfEmailsInPOP;

		// A limit of 0 means no limit. With 12 messages, a limit of 5 gives 5, and a limit of 0 or
		// 20 gives 12.
		if ((_maxNumberOfEmails != 0) && (_numberOfEmailsInPOP > _maxNumberOfEmails)) {
			result = _maxNumberOfEmails;
		}

		return result;
	}

	/**
	 * Returns the total number of emails in the POP
	 * 
	 * @return Total number of emails in POP
	 */
	protected int getNumberOfEmailsInPOP() {
		return _popManager.getNumberOfEmails();
	}

	/**
	 * Returns message body as a byte array
	 * 
	 * @param message
	 *            Message
	 * 
	 * @throws MessagingException
	 *             Messaging Exception
	 * @throws IOException
	 *             IO Exception
	 * 
	 * @return Array of bytes with message body
	 */
	protected static byte[] getMessageBodyAsByteArray(Message message) throws MessagingException, IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// getInputStream returns the content without headers, with any transfer encoding decoded.
		InputStream input = message.getInputStream();

		byte[] buffer = new byte[4096];
		int n = 0;

		// The whole body is buffered in memory before it is stored.
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
		input.close();

		return output.toByteArray();
	}

	/**
	 * Returns message body as a binary stream
	 * 
	 * @param message
	 *            Email message
	 * 
	 * @throws MessagingException
	 *             Messaging exception
	 * @throws IOException
	 *             IO exception
	 * 
	 * @return Input stream with message body
	 */
	public static InputStream getMessageAsInputStream(Message message) throws MessagingException, IOException {
		InputStream result = null;
		byte[] bodyAsBytes = getMessageBodyAsByteArray(message);

		// A zero-length body yields null instead of an empty stream.
		if (bodyAsBytes.length > 0) {
			result = new ByteArrayInputStream(bodyAsBytes);
		}

		return result;
	}
	
	/**
	 * This method extracts all plain text contained in the specific email message. This method is recursive and will extract all plain text contained
	 * within a single email message, and the message body in turn might contain several parts. 
	 * 
	 * @param sb StringBuffer to collect the text
	 * @param content Message body content
	 * @param includeHTMLParts Whether HTML parts are extracted as text
	 * @throws IOException
	 * @throws MessagingException
	 */
	static public void extractPlainTextFromContent(StringBuffer sb, Object content, boolean includeHTMLParts) throws MessagingException, IOException {
		if (content instanceof String) {
			sb.append((String)content);
		}
		else if (content instanceof Part) {
			Part part = (Part) content;
			
			// Images are replaced by a marker naming their content type and are not descended
			// into.
			if (part.isMimeType("image/*")) {
				sb.append("[ Extracted: " + part.getContentType() + " ]\n");
				return;
			}
			
			// With includeHTMLParts true, the HTML content is appended as getContent returns it,
			// markup included.
			if (part.isMimeType("text/html")) {		
				if (!includeHTMLParts) {
					sb.append("[ Extracted: " + part.getContentType() + " ]\n");
				}
				else {
					extractPlainTextFromContent(sb, part.getContent(), includeHTMLParts);
				}
			}
			else {
				extractPlainTextFromContent(sb, part.getContent(), includeHTMLParts);
			}
		}
		else if (content instanceof Multipart) {
			// Each body part is itself a Part and recurses through the branch above. Content of
			// any other type, such as an InputStream, adds nothing.
			Multipart multi = (Multipart) content;
			
			int count = multi.getCount();
			for (int i = 0; i < count; i++) {
				extractPlainTextFromContent(sb, multi.getBodyPart(i), includeHTMLParts);
			}
		}
	}

	/**
	 * @see com.solsavia.storedprocedure.StoredProcedure#getLogger()
	 */
	public Log getLogger() {
		return _logger;
	}

}
