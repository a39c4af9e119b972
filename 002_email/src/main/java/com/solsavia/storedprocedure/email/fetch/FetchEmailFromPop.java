package com.solsavia.storedprocedure.email.fetch;

import com.solsavia.storedprocedure.StoredProcedure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* This object will fetch emails from a POP Server.  It
* will store the email messages into a database via JDBC.  When
* the message, including the attachments have been successfully
* saved into the database, then the message will be deleted from
* the POP server.
*
*
* The procedure requires the following parameters:
* <br>pop_server: the POP server name.
* <br>pop_login: the login.
* <br>pop_password: the password.
* <br>target_table: the table name where the email will be stored.
* <br>subject_col_name: the column name to store the message SUBJECT.
* <br>to_col_name: the column name to store the message TO value.
* <br>from_col_name: the column name to store the message FROM value.
* <br>full_from_col_name: the column name to store the message FROM and personal name.
* <br>date_col_name: the column name to store the message DATE value.
* <br>cc_col_name: the column name to store the message CC value.
* <br>contentType_col_name: the column name to store the message Content Type.
* <br>body_col_name: the column name to store the message body.
* <br>message_text_col_name: the column name to store the message body and attachments as text.
* <br>parentPK_col_name: the column name to store the parent message, if applicable.
* <br>set_flag_col_name: the column to flag this message as being a newly retrieved message.
* <br>set_flag_value: contains the default flag value.
* <br>email_fetch_limit: eanables the fetching of a certain number of emails. '0' will fetch all emails.<P>
* <br><font color="red">NOTE:</font>emails are deleted from POP once they have been successfully saved to the DB,
* -and depending on the number of emails and their size, this proc can take long time.
*
* @see com.solsavia.storedprocedure.StoredProcedure
*/
public class FetchEmailFromPop extends StoredProcedure
{
    protected Log	_logger = LogFactory.getLog(this.getClass());

    /**
    * POP manager object.
    */
    protected POPManager 	_popManager;
    /**
     * Built on the first message of a call and reused for every later message; freeMemory closes
     * and drops it, so the next call rebuilds it with that call's column names.
     */
    private PreparedStatement 	_preparedStatement;

    /**
    * holds the message we're currently working on.
    */
    private Message 		_message;

    /**
     * Per-message caches filled lazily by the getters below; processMsg resets them all to null
     * before each message so no value carries over.
     */
    private String 		_emailSubject;
    private String 		_emailTo;
    private String 		_emailFrom;
    private String 		_emailFromWithPersonal;
    private String 		_emailCC;
    private String 		_emailContentType;
    private String              _tableName;
    private String              _subjectColName;
    private String              _toColName;
    private String              _fromColName;
    private String              _fullFromColName;
    private String              _dateColName;
    private String              _ccColName;
    private String              _contentTypeColName;
    private String              _bodyColName;
    private String              _textColName;
    private String              _parentColName;
    private String              _flagColName;
    private String              _emailFlagValue;
    private Timestamp		_emailSentTime;
    private InputStream 	_emailBody;
    private Reader 		_emailBodyAsReader;
    private String 		_emailBodyAsText;
    private Object 		_parentID;
    protected Connection 	_connection;
    /**
     * Equals the loop count, and is the fetched count reported on success.
     */
    protected int		_numberOfEmailsToFetch;
    protected int		_maxNumberOfEmails;
    protected int               _numberOfEmailsInPOP;

    /**
    * call this method to delete resources used by this object.
    */
    public void freeMemory() throws Exception
    {
        // The connection is passed in by the caller, so only the reference is dropped here; it is
        // not closed.
        _connection = null;
        if (_popManager != null)
        {
            // Closing the POP manager closes the folder with expunge, which is the point where
            // messages flagged DELETED are removed from the server.
            _popManager.freeMemory();
            _popManager = null;
        }
        if (_preparedStatement != null)
        {
            _preparedStatement.close();
            _preparedStatement = null;
        }
    }

    /**
    *
    *
    * @return returnsResult
    */
    public String getProcedureType()
    {
        return "returnsResult";
    }

    /**
    *
    *
    * @return the procedure name
    */
    public String getProcedureName()
    {
        return "FetchEmailFromPop";
    }

    /**
    * Defines the IN and OUT parameters of this procedure.
    */
    public void defineParamDescription()
    {
        addParamDescription("pop_server", "The POP server name." );
        addParamDescription("pop_login", "The POP login." );
        addParamDescription("pop_password", "The POP password." );
        addParamDescription("target_table", "The database table name where the email will be stored." );
        addParamDescription("subject_col_name", "The column name to store the message SUBJECT." );
        addParamDescription("to_col_name", "The column name to store the message TO value." );
        addParamDescription("from_col_name", "The column name to store the message FROM value." );
        addParamDescription("full_from_col_name", "The column name to store the message FROM value." );
        addParamDescription("date_col_name", "The column name to store the message DATE value." );
        addParamDescription("cc_col_name", "The column name to store the message CC value." );
        addParamDescription("contentType_col_name", "The column name to store the message content type." );
        addParamDescription("body_col_name", "The column name to store the message body. This column should be an object column type." );
        addParamDescription("message_text_col_name", "The column name to store the message body as text. This column should be an object or text column type." );
        addParamDescription("parentPK_col_name", "The column name to store the parent message, if applicable." );
        addParamDescription("set_flag_col_name", "The column to flag this message as being a newly retrieved message." );
        addParamDescription("set_flag_value", "Contains the default value." );
        addParamDescription("email_fetch_limit", "The maximum number of email messages to fetch." );
        addParamDescription("status","Success or Error.",DatabaseMetaData.procedureColumnResult);
        addParamDescription("numberFetchedEmails", "The number of successfully fetched email.",DatabaseMetaData.procedureColumnResult,"int");
        addParamDescription("remainingNumberOfEmails", "Returns the number of remaining email messages in the POP.",DatabaseMetaData.procedureColumnResult,"int");
    }

    /**
    *
    *
    * @return true: this procedure requires a database connection.
    */
    public boolean requiresDatabaseConnection()
    {
        return true;
    }

    /**
    * Fetches the emails from the POP server, saves them into the target
    * table and flags them as deleted on the server.
    */
    public Vector executeProcedureWithParameters(Vector proc_parms, Connection con) throws Exception
    {
        Vector		resultArray;

        resultArray=new Vector();
        _connection = con;
        int numberOfFetchedEmails = 0;

        try
        {
            _popManager = new POPManager();
            // Parameters 0, 1 and 2 are server, login and password, in the order declared in
            // defineParamDescription.
            _popManager.fetch((String)proc_parms.elementAt(0),(String)proc_parms.elementAt(1),(String)proc_parms.elementAt(2));
            _numberOfEmailsInPOP = getNumberOfEmailsInPOP();
            if (_logger.isInfoEnabled())
            {
                _logger.info("Number of emails in POP: " + _numberOfEmailsInPOP);
            }
            // The limit for this call has not been read yet, so this only checks whether the
            // mailbox has anything. With an empty mailbox the table and column parameters are
            // never read, no statement is prepared, and the result is Success, 0, 0.
            _numberOfEmailsToFetch = getNumberOfEmailsToFetch();
            if (_logger.isInfoEnabled())
            {
                _logger.info("Number of emails to fetch: " + _numberOfEmailsToFetch);
            }
            if (_numberOfEmailsToFetch > 0)
            {
                _tableName              = (String)proc_parms.elementAt(3);
                _subjectColName         = (String)proc_parms.elementAt(4);
                _toColName              = (String)proc_parms.elementAt(5);
                _fromColName            = (String)proc_parms.elementAt(6);
                _fullFromColName        = (String)proc_parms.elementAt(7);
                _dateColName            = (String)proc_parms.elementAt(8);
                _ccColName              = (String)proc_parms.elementAt(9);
                _contentTypeColName     = (String)proc_parms.elementAt(10);
                _bodyColName            = (String)proc_parms.elementAt(11);
                _textColName            = (String)proc_parms.elementAt(12);
                _parentColName          = (String)proc_parms.elementAt(13);
                _flagColName            = (String)proc_parms.elementAt(14);
                _emailFlagValue         = (String)proc_parms.elementAt(15);
                // A non-numeric limit throws NumberFormatException, which the catch below turns
                // into a Failure result.
                _maxNumberOfEmails      = Integer.parseInt((String)proc_parms.elementAt(16));
                // Recomputed now that the limit is known, e.g. 10 in the POP with a limit of 3
                // gives 3.
                _numberOfEmailsToFetch  = getNumberOfEmailsToFetch();

                // Not null here, since POPManager fills the array only when the count is above
                // zero.
                Message[] messages = _popManager.getMessages();

                for (int index=0;index<_numberOfEmailsToFetch;index++)
                {
                    if (_logger.isInfoEnabled())
                    {
                        _logger.info("**************** Processing email number: " + (index + 1) + " ****************");
                    }
                    processMsg(messages[index]);
                    // Flagged only after the insert succeeded, so a message that fails to save
                    // stays on the server. The deletion itself happens when freeMemory closes the
                    // folder.
                    messages[index].setFlag(Flags.Flag.DELETED,true);
                    numberOfFetchedEmails++;
                }
            }
            // Return array that contains OUT parameter values.
            resultArray.addElement("Success");
            // Every loop pass either increments the counter or throws, so on success the fetched
            // count equals _numberOfEmailsToFetch.
            resultArray.addElement(new Integer(_numberOfEmailsToFetch));
            resultArray.addElement(new Integer(_numberOfEmailsInPOP - _numberOfEmailsToFetch));
        }
        catch (Exception e)
        {
            if (_logger.isErrorEnabled())
            {
                _logger.error(e);
            }
            // Messages flagged before the exception are still expunged by freeMemory in the
            // finally block, so the counts below include them.
            resultArray.addElement("Failure");
            resultArray.addElement(new Integer(numberOfFetchedEmails));
            resultArray.addElement(new Integer(_numberOfEmailsInPOP - numberOfFetchedEmails));
        }
        finally
        {
            freeMemory();
        }
        return resultArray;
    }

    /**
    * saves a message into the database, using the column names
    * specified in the fetch operation.
    * @param message Message
    */
    protected void processMsg(Message message) throws Exception
    {
        _message        = message;
        _emailSubject   = null;
        _emailTo        = null;
        _emailFrom      = null;
        _emailFromWithPersonal = null;
        _emailCC        = null;
        _emailContentType   = null;
        _emailSentTime     = null;
        _parentID       = null;
        _emailBody      = null;
        _emailBodyAsReader = null;
        _emailBodyAsText= null;
        // Column order in the statement and binding order below must stay the same. Each present
        // column takes the next parameter index, and a skipped column takes none.
        getPreparedStatement();
        int index = 1;

        if (!skipColumn(_subjectColName))
        {
            _preparedStatement.setString(index++,getEmailSubject());
        }
        if (!skipColumn(_toColName))
        {
            _preparedStatement.setString(index++,getEmailTo());
        }
        if (!skipColumn(_fromColName))
        {
            _preparedStatement.setString(index++,getEmailFrom());
        }
        if (!skipColumn(_fullFromColName))
        {
            _preparedStatement.setString(index++,getEmailFromWithPersonal());
        }
        if (!skipColumn(_dateColName))
        {
            _preparedStatement.setTimestamp(index++,getEmailSentTime());
        }
        if (!skipColumn(_ccColName))
        {
            _preparedStatement.setString(index++,getEmailCC());
        }
        if (!skipColumn(_contentTypeColName))
        {
            _preparedStatement.setString(index++,getEmailContentType());
        }
        if (!skipColumn(_bodyColName))
        {
            _preparedStatement.setObject(index++,getEmailBody());
        }
        if (!skipColumn(_textColName))
        {
            // The text column receives a Reader over the extracted plain text, not the raw body
            // stream.
            _preparedStatement.setObject(index++,getEmailBodyAsReader());
        }
        if (!skipColumn(_parentColName))
        {
            // The parent lookup runs before this message is inserted, so it cannot match the
            // message itself.
            _preparedStatement.setObject(index++,getParentID());
        }
        if (!skipColumn(_flagColName))
        {
            // The flag is the last column, so the index is not advanced.
            _preparedStatement.setString(index,getEmailFlagValue());
        }
        if (_logger.isInfoEnabled())
        {
            _logger.info("Trying to save email in database...");
        }
        // One insert per message. A failure throws out of the fetch loop before this message is
        // flagged for deletion.
        _preparedStatement.executeUpdate();
    }

    protected String getEmailFrom() throws Exception
    {
        // A null result, for example a message with no From header, is not cached, so the header
        // is read again on the next call.
        if (_emailFrom == null)
        {
            Address[] arrayFrom = _message.getFrom();
            _emailFrom = getEmailAddressFor(arrayFrom,false);
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Email's 'FROM' address: " + _emailFrom);
            }
        }
        return _emailFrom;
    }

    protected String getEmailFromWithPersonal() throws Exception
    {
        if (_emailFromWithPersonal == null)
        {
            Address[] arrayFrom = _message.getFrom();
            // With includePersonal true, InternetAddress.toString is used, which also carries the
            // personal name when there is one.
            _emailFromWithPersonal = getEmailAddressFor(arrayFrom,true);
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Email's 'FROM' address with personal: " + _emailFromWithPersonal);
            }
        }
        return _emailFromWithPersonal;
    }

    protected String getEmailTo() throws Exception
    {
        if (_emailTo == null)
        {
            // getRecipients returns null when the header is absent, which makes the stored value
            // null.
            Address[] arrayTo = _message.getRecipients(Message.RecipientType.TO);
            _emailTo = getEmailAddressFor(arrayTo,false);
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Email's 'TO' address: " + _emailTo);
            }
        }
        return _emailTo;
    }

    protected String getEmailCC() throws Exception
    {
        if (_emailCC == null)
        {
            Address[] arrayCC = _message.getRecipients(Message.RecipientType.CC);
            _emailCC = getEmailAddressFor(arrayCC,false);
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Email's 'CC' address: " + _emailCC);
            }
        }
        return _emailCC;
    }

    protected String getEmailSubject() throws Exception
    {
        if (_emailSubject == null)
        {
            _emailSubject = _message.getSubject();
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Email's subject: " + _emailSubject);
            }
        }
        return _emailSubject;
    }

    protected String getEmailContentType() throws Exception
    {
        if (_emailContentType == null)
        {
            _emailContentType = _message.getContentType();
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Email's content type: " + _emailContentType);
            }
        }
        return _emailContentType;
    }

    protected Timestamp getEmailSentTime() throws Exception
    {
        // A message without a sent date leaves this null, and setTimestamp then binds a null.
        if ((_emailSentTime == null) && (_message.getSentDate() != null))
        {
            _emailSentTime = new Timestamp(_message.getSentDate().getTime());
        }
        if (_logger.isDebugEnabled())
        {
            _logger.debug("Email's sent date: " + _emailSentTime);
        }
        return _emailSentTime;
    }

    protected InputStream getEmailBody() throws Exception
    {
        if (_emailBody == null)
        {
            // An empty body gives a null stream, and that null is what gets stored.
            _emailBody = getMessageAsInputStream(_message);
        }
        return _emailBody;
    }

    protected String getEmailBodyAsText() throws Exception
    {
        if (_emailBodyAsText == null)
        {
            StringBuffer text = new StringBuffer();
            // true: HTML parts are appended as text instead of being replaced by a placeholder.
            extractPlainTextFromContent(text, _message.getContent(),true);
            _emailBodyAsText = text.toString();
        }
        return _emailBodyAsText;
    }

    protected Reader getEmailBodyAsReader() throws Exception
    {
        if (_emailBodyAsReader == null)
        {
            _emailBodyAsReader = new StringReader(getEmailBodyAsText());
        }
        return _emailBodyAsReader;
    }

    protected String getEmailFlagValue()
    {
        return _emailFlagValue;
    }

    protected Object getParentID() throws Exception
    {
        // Both the subject and date columns must be configured, since the lookup filters on one
        // and orders by the other. Otherwise null is returned and bound.
        if ((_parentID == null) && (!skipColumn(_dateColName)) && (!skipColumn(_subjectColName)))
        {
            if (getEmailSubject() != null)
            {
                // A leading "RE:" is stripped so a reply matches the row of the message it
                // answers.
                String originalSubject = getOriginalSubject(getEmailSubject());
                String sql = "SELECT _rowid FROM " + _tableName + " WHERE " + _subjectColName
                             + " = ? ORDER BY " + _dateColName
                             + " DESC TAIL 1";
                PreparedStatement statement = _connection.prepareStatement(sql);
                try
                {
                    statement.setString(1, originalSubject);
                    ResultSet rs = statement.executeQuery();
                    if (rs.next())
                    {
                        // Only the first returned row is used.
                        _parentID = rs.getObject(1);
                    }
                }
                finally
                {
                    statement.close();
                }
            }
        }
        if (_logger.isDebugEnabled())
        {
            _logger.debug("Email's parent's email primary key: " + _parentID);
        }
        return _parentID;
    }

    /**
    * creates a prepared statement to avoid hard coded values
    * in the SQL statement.
    *
    * @return PreparedStatement
    * @exception Exception
    */
    public PreparedStatement getPreparedStatement() throws Exception
    {
        if (_preparedStatement == null)
        {
            StringBuffer 	columns = new StringBuffer(512);
            StringBuffer 	values  = new StringBuffer(512);

            // Columns and placeholders are appended in the same order processMsg binds them.
            columns.append("INSERT INTO ").append(_tableName).append(" (");

            buildQuery(_subjectColName,columns,values);
            buildQuery(_toColName,columns,values);
            buildQuery(_fromColName,columns,values);
            buildQuery(_fullFromColName,columns,values);
            buildQuery(_dateColName,columns,values);
            buildQuery(_ccColName,columns,values);
            buildQuery(_contentTypeColName,columns,values);
            buildQuery(_bodyColName,columns,values);
            buildQuery(_textColName,columns,values);
            buildQuery(_parentColName,columns,values);
            buildQuery(_flagColName,columns,values);
            columns.append(") VALUES (");
            values.append(")");
            String sql = columns.toString() + values.toString();
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Creating PreparedStatement: " + sql);
            }
            _preparedStatement = _connection.prepareStatement(sql);
        }
        return _preparedStatement;
    }

    /**
    * Having the col name, this method checks to see if we can build
    * it into the Prepared Statement
    *
    * @param colName String
    * @param columns StringBuffer
    * @param values StringBuffer
    */
    private void buildQuery(String colName, StringBuffer columns, StringBuffer values)
    {
        if (!skipColumn(colName))
        {
            // An empty values buffer means this is the first column. The columns buffer cannot be
            // tested instead, because it already holds "INSERT INTO table (".
            if (values.length() != 0)
            {
                columns.append(", ");
                values.append(", ");
            }
            columns.append(colName);
            values.append("?");
        }
    }

    /**
    * This sinple method will check to see if we can skip or not
    * the column name
    *
    * @param colName String
    * @return boolean
    */
    private boolean skipColumn(String colName)
    {
        //if it's empty or null, no action should be taken
        if ((colName == null) || (colName.equals("")))
        {
            // A null or empty column name drops that column from both the INSERT and the bindings.
            return true;
        }
        return false;
    }

    /**
    * creates a comma delimited list of email address found
    * in the address array. If includePersonal is false, then
    * only the email's address will be considered. Otherwise,
    * the personal name will be concatenated to the email's
    * address using the following format. firstName lastName <email address>.
    *
    * @param addressArray Address[]
    * @param includePersonal boolean
    * @return String
    */
    public static String getEmailAddressFor(Address[] addressArray, boolean includePersonal)
    {
       String				result;

       result = null;
       // A null array yields null, and an empty array yields an empty string.
       if (addressArray != null)
       {
           int 			size;

           size = addressArray.length;

           InternetAddress 		address;
           StringBuffer			buffer;

           address = null;
           buffer = new StringBuffer();

           if ((addressArray != null) && (size > 0))
           {
               for (int index=0;index<size;index++)
               {
                   // Every address must be an InternetAddress, or this cast throws.
                   address = (InternetAddress)addressArray[index];
                   if (index>0)
                   {
                    // Addresses are joined by a bare comma, e.g. two addresses give
                    // "first,second".
                    buffer.append(",");
                   }
                   if (includePersonal == true)
                   {
                       buffer.append(address.toString());
                   }
                   else
                   {
                       buffer.append(address.getAddress());
                   }
               }
           }
           result = buffer.toString();
       }
       return result;
   }

   /**
   * returns the subject without the RE: prepended to it, if
   * applicable.
   *
   * @param subject String
   * @return String
   */
   public static String getOriginalSubject(String subject)
   {
       String				result;

       result = subject;
       if (subject != null)
       {
           int 				index;

           // Case-insensitive, and only a prefix at position 0 counts.
           index = subject.toUpperCase().indexOf("RE:");
           if (index == 0)
           {
               int 				indexSpace;

               // Everything after the first space is kept: "Re: Meeting" gives "Meeting". Only one
               // prefix is removed, so "RE: RE: Hi" gives "RE: Hi". With no space, the subject is
               // returned unchanged.
               indexSpace = subject.indexOf(' ',index);
               if (indexSpace != -1)
               {
                   result = subject.substring(indexSpace+1);
               }
           }
       }
       return result;
   }

   /**
   * returns the number of email to fetch. We compare the total number of
   * email available from the POP server vs. the maximum number of email
   * to fetch. If the maximum number is 0 or the current number of email
   * is lower to the maximum number of emails to fetch then return the
   * numberof email available in the POP. Otherwise return the maximum
   * number of email to fetch.
   *
   * @return int
   */
   protected int getNumberOfEmailsToFetch()
   {
       int			result;

       result = _numberOfEmailsInPOP;
       // Examples: 10 in the POP with a limit of 0 gives 10; with a limit of 3 gives 3; 2 in the
       // POP with a limit of 5 gives 2.
       if ((_maxNumberOfEmails != 0) && (_numberOfEmailsInPOP > _maxNumberOfEmails))
       {
           result = _maxNumberOfEmails;
       }
       return result;
   }

   protected int getNumberOfEmailsInPOP()
   {
       return _popManager.getNumberOfEmails();
   }
   /**
    * retrieves message body and returns it as bytes[].
    *
    * @param message Message
    * @return byte[]
    * @exception Exception
    */
   public static byte[] getMessageBodyAsByteArray(Message message) throws Exception
   {
       ByteArrayOutputStream 	output = new ByteArrayOutputStream();
       InputStream 		input;
       // The body is copied in 4096-byte chunks and held entirely in memory.
       byte[] 			data = new byte[4096];
       int 			count=0;
   
       input = message.getInputStream();
       while (-1 != (count = input.read(data))) 
       {
         output.write(data, 0, count);
       }
       input.close();
       return output.toByteArray();
   }

   /**
    * returns the content of the message as an inputStream.
    *
    * @param message Message
    * @return InputStream
    * @exception Exception
    */
   public static InputStream getMessageAsInputStream(Message message) throws Exception
   {
       InputStream 		result = null;
   
       byte[] bodyAsBytes = getMessageBodyAsByteArray(message);
       // A zero-length body returns null instead of an empty stream.
       if (bodyAsBytes.length > 0)
       {
           result = new ByteArrayInputStream(bodyAsBytes);
       }
       return result;
   }

    /**
    * Appends the text of all of the bodyparts to the buffer.
    * It uses the "content" variable to dump the parts.
    *
    * @param text StringBuffer
    * @param content Object
    * @param includeHTMLParts boolean
    *
    * @exception Exception
    */
   public static void extractPlainTextFromContent(StringBuffer text, Object content, boolean includeHTMLParts)
               throws Exception
   {
      // Content of any other type, such as a raw stream, adds nothing to the text.
      if (content instanceof String)
      {
         text.append((String) content);
         return;
      }
      else if (content instanceof Part)
      {
          Part 			part;

          part = (Part) content;
          // Images are never inlined; only a placeholder naming their content type is appended.
          if (part.isMimeType("image/*"))
          {
              text.append("[ Extracted: " + part.getContentType() + " ]\n");
          }
          else if (part.isMimeType("text/html"))
          {
              if (includeHTMLParts == false)
              {
                  text.append("[ Extracted: " + part.getContentType() + " ]\n");
              }
              else
              {
                  extractPlainTextFromContent(text, part.getContent(), includeHTMLParts);
              }
          }
          else
          {
              extractPlainTextFromContent(text, part.getContent(), includeHTMLParts);
          }
          return;
      }
      else if (content instanceof Multipart)
      {
          Multipart 		multi;

          multi = (Multipart) content;
          int 			count;

          count = multi.getCount();
          for (int index=0; index<count; index++)
          {
              // Body parts are appended in order, with no separator between them.
              extractPlainTextFromContent(text, multi.getBodyPart(index),includeHTMLParts);
          }
          return;
      }
   }
    /**
    * this method can be overriden, to use another 
    * logger.
    * 
    * @return Log
    */
    public Log getLogger() 
    {
        return _logger;    
    }
}
