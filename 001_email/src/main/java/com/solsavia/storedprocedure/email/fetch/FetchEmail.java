/*
 * Copies mail from a POP mailbox into a database table: executeProcedureWithParameters opens the
 * mailbox through POPManager, inserts one row per message with processMsg, then flags each stored
 * message as deleted. The target table and its column names come from the parameter vector, and
 * any column whose name is null or empty is left out of the INSERT. The per-message fields act as
 * a cache that processMsg clears before each message, so the getters read each header from the
 * message at most once. The INSERT statement is built once per call and closed in freeMemory.
 */
package com.solsavia.storedprocedure.email.fetch;

import com.solsavia.storedprocedure.StoredProcedure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FetchEmail extends StoredProcedure {
	protected Log _logger = LogFactory.getLog(getClass());
	protected POPManager _popManager;
	private PreparedStatement _preparedStatement;
	/**
	 * Holds the caller's parameter vector for the whole call, so getEmailFlagValue can read index
	 * 13 from it while each message is processed.
	 */
	private Vector _params;
	/**
	 * Current message that the getters below read from; processMsg sets it, together with
	 * resetting the cached values that follow, before it binds any column.
	 */
	private Message _message;
	private String _emailSubject;
	private String _emailTo;
	private String _emailFrom;
	private String _emailCC;
	private String _emailContentType;
	private String _tableName;
	private String _subjectColName;
	private String _toColName;
	private String _fromColName;
	private String _dateColName;
	private String _ccColName;
	private String _contentTypeColName;
	private String _bodyColName;
	private String _parentColName;
	private String _flagColName;
	private Timestamp _emailSentTime;
	private InputStream _emailBody;
	private Object _parentID;
	protected Connection _connection;
	/**
	 * On success this is the mailbox count; after a failure it is overwritten with the number of
	 * messages fully processed before the exception.
	 */
	protected int _numberOfReceivedEmails;
    	
    /**
     * Closes the cached INSERT so that the next call builds it again from that call's column
     * names; the connection is only dereferenced here, not closed.
     */
    public void freeMemory() throws Exception {
    	_connection = null;
		if (_popManager != null) {
			_popManager.freeMemory();
			_popManager = null;		
		}
		if (_preparedStatement != null) {
			_preparedStatement.close();
			_preparedStatement = null;
		}
    }

	public String getProcedureType() {
		return "returnsResult";
	}

	public String getProcedureName() {
		return "FetchEmail";
	}

	/**
	 * The order of these fourteen inputs matches the elementAt indices read later: 0 to 2 for the
	 * mailbox, 3 to 12 for table and column names, 13 for the flag value.
	 */
	public void defineParamDescription() {
		addParamDescription("pop", "Deprecated.");
		addParamDescription("pop_login", "Deprecated.");
		addParamDescription("pop_password", "Deprecated.");
		
		addParamDescription("tableName", "Deprecated.");
		addParamDescription("subject_col_name", "Deprecated.");
		addParamDescription("to_col_name", "Deprecated.");
		addParamDescription("from_col_name", "Deprecated.");
		addParamDescription("date_col_name", "Deprecated.");
		addParamDescription("cc_col_name", "Deprecated.");
		addParamDescription("contentType_col_name", "Deprecated.");
		addParamDescription("body_col_name", "Deprecated.");
		addParamDescription("parentPK_col_name", "Deprecated.");
		addParamDescription("flag_col_name", "Deprecated.");
		addParamDescription("flagDefaultValue", "Deprecated.");		
		
		// These two result columns correspond to the status string and the count that
		// executeProcedureWithParameters adds to its result vector.
		addParamDescription("status", "Deprecated.", DatabaseMetaData.procedureColumnResult);
		addParamDescription("numberFetchedEmails", "Deprecated.", DatabaseMetaData.procedureColumnResult, "int");
	}

	public boolean requiresDatabaseConnection() {
		return true;
	}

	public Vector executeProcedureWithParameters(Vector p_params, Connection p_connection) throws Exception {
		Vector l_result = new Vector();
		_params = p_params;
		_connection = p_connection;
		Message[] l_messages;
		int l_numberOfFetchedEmails = 0;
		try {
			_popManager = new POPManager();			
			_popManager.fetch((String)p_params.elementAt(0),(String)p_params.elementAt(1),(String)p_params.elementAt(2));
			_numberOfReceivedEmails = getNumberOfEmails();

						
			// Column names are read only when there is mail, and before the first processMsg call,
			// because getPreparedStatement builds the INSERT from them.
			if (_numberOfReceivedEmails > 0) {
				_tableName 				= (String)p_params.elementAt(3);
				_subjectColName 		= (String)p_params.elementAt(4);
				_toColName 				= (String)p_params.elementAt(5);
				_fromColName 			= (String)p_params.elementAt(6);
				_dateColName 			= (String)p_params.elementAt(7);
				_ccColName 				= (String)p_params.elementAt(8);
				_contentTypeColName 	= (String)p_params.elementAt(9);
				_bodyColName 			= (String)p_params.elementAt(10);
				_parentColName 			= (String)p_params.elementAt(11);
				_flagColName 			= (String)p_params.elementAt(12);
				

				l_messages = _popManager.getMessages();
				// Assumes getMessages returns at least as many entries as getNumberOfEmails
				// reported.
				for (int i = 0; i < _numberOfReceivedEmails; i++) {
					processMsg(l_messages[i]);
					// A message is flagged for deletion only after its row has been inserted, so a
					// failed insert leaves that message and all later ones unflagged.
					l_messages[i].setFlag(Flags.Flag.DELETED,true);
					l_numberOfFetchedEmails++;
				}
			}
			
			l_result.addElement("Success");
			l_result.addElement(new Integer(_numberOfReceivedEmails));
		}
		catch (Exception e) {
			if (_logger.isErrorEnabled()) {
				_logger.error(e);
			}
			// Example: if the third of five messages throws, two rows were inserted, so the result
			// is "Failure" with 2.
			_numberOfReceivedEmails = l_numberOfFetchedEmails;
			l_result.addElement("Failure");
			l_result.addElement(new Integer(_numberOfReceivedEmails));
			return l_result;
		}
		finally {
			// Runs after the return inside the catch block too, so the statement is closed on both
			// paths.
			freeMemory();
		}
		return l_result;
	}

	protected int getNumberOfEmails() {
		return _popManager.getNumberOfEmails();
	}
	
	protected void processMsg(Message p_msg) throws Exception {

		int					l_index = 1;		
		
		_message = p_msg;
		// The getters below compute a value only while their field is null, so these resets keep
		// values from the previous message out of this row.
		_emailSubject = null;
		_emailTo = null;
		_emailFrom = null;
		_emailCC = null;
		_emailContentType = null;
		_emailSentTime = null;
		_parentID = null;
		_emailBody = null;

		getPreparedStatement();
		// Parameters are bound in the same column order, and with the same skip test, that
		// getPreparedStatement uses, so l_index stays aligned with the placeholders. Example: with
		// only subject and from named, from is bound at index 2.
		if (true != skipColumn(_subjectColName)) {
			_preparedStatement.setString(l_index++ , getEmailSubject());
		}

		if (true != skipColumn(_toColName)) {
			_preparedStatement.setString(l_index++ , getEmailTo());
		}

		if (true != skipColumn(_fromColName)) {
			_preparedStatement.setString(l_index++ , getEmailFrom());
		}
		
		if (true != skipColumn(_dateColName)) {
			_preparedStatement.setTimestamp(l_index++, getEmailSentTime());
		}
		
		if (true != skipColumn(_ccColName)) {
			_preparedStatement.setString(l_index++ , getEmailCC());
		}

		if (true != skipColumn(_contentTypeColName)) {
			_preparedStatement.setString(l_index++ , getEmailContentType());
		}
			
		if (true != skipColumn(_bodyColName)) {
			_preparedStatement.setObject(l_index++ , getEmailBody());
		}

		if (true != skipColumn(_parentColName)) {
			_preparedStatement.setObject(l_index++ , getParentID());
		}

		if (true != skipColumn(_flagColName)) {
			// No increment is needed because the flag is always the last placeholder.
			_preparedStatement.setString(l_index , getEmailFlagValue());
		}
			
		_preparedStatement.executeUpdate();
	}

    protected String getEmailFrom() throws Exception {
		if (_emailFrom == null) {
			Address[] l_emailArray = _message.getFrom();
			_emailFrom = getEmailAddressFor(l_emailArray);
		}
		return _emailFrom;
    } 

    protected String getEmailTo() throws Exception {
		if (_emailTo == null) {
			Address[] l_emailArray = _message.getRecipients(Message.RecipientType.TO);
			_emailTo = getEmailAddressFor(l_emailArray);
		}
		return _emailTo;
    } 
	
    protected String getEmailCC() throws Exception {
		if (_emailCC == null) {
			Address[] l_emailArray = _message.getRecipients(Message.RecipientType.CC);
			_emailCC = getEmailAddressFor(l_emailArray);
		}
		return _emailCC;
    } 

    protected String getEmailSubject() throws Exception {
		if (_emailSubject == null) {
			_emailSubject = _message.getSubject();
		}
		return _emailSubject;
    } 

    protected String getEmailContentType() throws Exception {
		if (_emailContentType == null) {
			_emailContentType = _message.getContentType();
		}
		return _emailContentType;
    } 


	protected Timestamp getEmailSentTime() throws Exception {
		// A message without a sent date yields null, which is bound as the timestamp, and the date
		// is looked up again on each later call.
		if (_emailSentTime == null && _message.getSentDate() != null) {
			_emailSentTime = new Timestamp(_message.getSentDate().getTime());		
		}
		return _emailSentTime;
	}

    protected InputStream getEmailBody() throws Exception {
		if (_emailBody == null) {
			_emailBody = getStreamFromMessage(_message);
		}
		return _emailBody;
    } 

	protected String getEmailFlagValue() {
		return (String)_params.elementAt(13);
	}

    /**
     * Looks up the most recent row whose subject matches this message's subject
     * without its "RE:" prefix.
     */
    protected Object getParentID() throws Exception {
		// The lookup needs both the subject and the date column to be configured; otherwise the
		// parent value stays null.
		if ((_parentID == null) && (true != skipColumn(_dateColName)) && (true != skipColumn(_subjectColName))) {
		    String l_subj = getEmailSubject();		    
			if (l_subj != null) {
				l_subj = getOriginalSubject(l_subj);
				// The first row this query returns, if there is one, becomes the parent id; the
				// subject is compared after getOriginalSubject removes a reply prefix.
				String l_query = "SELECT _rowid FROM " + _tableName + " WHERE " + _subjectColName + " = ? ORDER BY " + _dateColName + " DESC TAIL 1";
				PreparedStatement l_statement = _connection.prepareStatement(l_query);
				try {
					l_statement.setString(1, l_subj);
					ResultSet l_resultSet = l_statement.executeQuery();
					if (l_resultSet.next() == true) {
						_parentID = l_resultSet.getObject(1);
					}
				}
				finally {
					l_statement.close();
				}
			}
		}
		return _parentID;
    } 

	public PreparedStatement getPreparedStatement() throws Exception {
		StringBuffer		l_columns;
		StringBuffer		l_values;
		// Built only on the first message, from the column names stored on this object. Example:
		// with only subject and from named, the SQL is "INSERT INTO t (subj, frm) VALUES (?, ?)".
		if (_preparedStatement == null) {
			l_columns = new StringBuffer(512);
			l_values = new StringBuffer(512);

			l_columns.append("INSERT INTO ").append(_tableName).append(" (");
	
			buildQuery(_subjectColName,l_columns,l_values);
			buildQuery(_toColName,l_columns,l_values);
			buildQuery(_fromColName,l_columns,l_values);
			buildQuery(_dateColName,l_columns,l_values);
			buildQuery(_ccColName,l_columns,l_values);
			buildQuery(_contentTypeColName,l_columns,l_values);
			buildQuery(_bodyColName,l_columns,l_values);
			buildQuery(_parentColName,l_columns,l_values);
			buildQuery(_flagColName,l_columns,l_values);
	
			
			l_columns.append(") VALUES (");
			
			l_values.append(")");
			
			_preparedStatement = _connection.prepareStatement(l_columns.toString()+l_values.toString());
		}
		
		return _preparedStatement;
	}

    private void buildQuery(String p_colName,StringBuffer p_columns, StringBuffer p_values) {
		if (true != skipColumn(p_colName)) {
			
			// Checks the values buffer rather than the columns buffer, because the columns buffer
			// already holds the "INSERT INTO ... (" prefix and is never empty.
			if (p_values.length() != 0) {
				p_columns.append(", ");
				p_values.append(", ");
			}
	
			p_columns.append(p_colName);
			
			p_values.append("?");
		}
	}

	/**
	 * Null and empty names both mean the column is absent, both here and in processMsg.
	 */
	private boolean skipColumn(String p_colName) {
		if ((p_colName == null) || p_colName.equals("")) {
			return true;	
		}else {
			return false;
		}
	}

/**
 * Joins the bare addresses with commas, with no spaces or personal names. Example: two recipients
 * give "a@x,b@y". A null or empty array gives null, and any element that is not an InternetAddress
 * throws ClassCastException.
 */
public static String getEmailAddressFor(Address[] p_EmailAddress) {
	String l_ReturnValue = null;
	int l_emailCount = 0;
	InternetAddress l_InternetAddress = null;
	if (p_EmailAddress != null) {
		l_emailCount = p_EmailAddress.length;
		if (l_emailCount > 0 && p_EmailAddress != null) {
			for (int i = 0; i < l_emailCount; i++) {
				l_InternetAddress = (InternetAddress)p_EmailAddress[i];
				if (i > 0) {
					l_ReturnValue = l_ReturnValue + "," + l_InternetAddress.getAddress();
				}else{
					l_ReturnValue = l_InternetAddress.getAddress();
				}
			}
		}
	}
	return l_ReturnValue;
}

public static InputStream getStreamFromMessage(Message p_msg) throws Exception {
	InputStream			l_input;
	byte				l_buff[];
	int					l_buffSize;
	int					l_byte;
	int					l_count = 0;

	l_input = p_msg.getInputStream();
	// available() is used only as the starting buffer size. When it returns zero or less, the
	// message's own stream is returned unread and unclosed.
	l_buffSize = l_input.available();
	
	if (l_buffSize > 0) {
		l_buff = new byte[l_buffSize];
		while( (l_byte = l_input.read()) != -1) {
			// Example: with a starting size of 4 and a 10-byte body, the buffer grows to 8 at byte
			// 5 and to 16 at byte 9, and the returned stream covers just the 10 bytes read.
			if (l_count == l_buffSize) {
				// double buffer
				byte[] tmpArray = l_buff;
				l_buff = new byte[2*l_buffSize];
				System.arraycopy(tmpArray,0,l_buff,0,l_buffSize);
				l_buffSize = l_buffSize * 2;
			}
			l_buff[l_count++] = (byte)l_byte;
		}
		l_input.close();
		l_input = new ByteArrayInputStream(l_buff,0,l_count);
	}
	return l_input;
}

/**
 * Drops everything up to the first space after a "RE:" prefix.
 */
public static String getOriginalSubject(String p_subject) {
	String l_result = p_subject;
	if (p_subject != null) {
		// The prefix counts only at position 0 and in any letter case. Example: "Re: Meeting
		// notes" becomes "Meeting notes", while "Fwd: Re: x" is left unchanged.
		int l_index = p_subject.toUpperCase().indexOf("RE:");
		if (l_index == 0) {
			// If the subject has no space after the prefix, such as "RE:x", it is returned as it
			// is.
			int l_index2 = p_subject.indexOf(' ',l_index);
			if (l_index2 != -1) {
				l_result = p_subject.substring(l_index2 + 1);
			}
		}
	}
	return l_result;
}
}
