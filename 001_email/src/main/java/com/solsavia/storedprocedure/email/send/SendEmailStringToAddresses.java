/*
 * Sends the email to every address returned by a SQL query and keeps the inherited sent and
 * invalid counters up to date. sendEmail fetches the addresses through getRecipientEmails, parses
 * each one, and hands full batches to processBatch. When a batch send partly fails, the invalid
 * addresses are counted and the valid unsent ones are retried singly through sendOneByOne.
 */
package com.solsavia.storedprocedure.email.send;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendEmailStringToAddresses
	extends
		SendEmail
{
	/**
	 * With a size of 1 each valid address gets its own send, and the same MimeMessage is reused
	 * with its TO recipients replaced each time.
	 */
	protected static final int	EMAIL_BATCH_SIZE	= 1;
	
	protected String			_sqlQuery;
	
	public String getProcedureName()
	{
		return "SendEmailStringToAddresses";
	}
	
	public boolean requiresDatabaseConnection()
	{
		return true;
	}
	
	protected void getClassParameters(Vector p_params)
		throws Exception
	{
		// Indexes 6 and 7 follow the six read by SendEmail, matching the order of sql_query and
		// body in defineParamDescription.
		_sqlQuery = (String) p_params.elementAt(6);
		_body = (String) p_params.elementAt(7);
	}
	
	protected void sendEmail(MimeMessage p_msg)
		throws SQLException, MessagingException
	{
		List recipientEmails = getRecipientEmails();
		if (recipientEmails != null && recipientEmails.size() > 0)
		{
			InternetAddress[] arrayTo = new InternetAddress[EMAIL_BATCH_SIZE];
			int counter = 0;
			
			Iterator iterator = recipientEmails.iterator();
			while (iterator.hasNext())
			{
				String anEmail = (String) iterator.next();
				try
				{
					// A malformed address is counted as invalid and takes no slot, so counter only
					// advances for parsed addresses.
					arrayTo[counter] = new InternetAddress(anEmail);
					counter++;
				}
				catch (AddressException e)
				{
					saveInvalidEmail(anEmail);
				}
				if (counter == EMAIL_BATCH_SIZE)
				{
					counter = 0;
					// arrayTo is refilled for the next batch only after processBatch has sent this
					// one.
					processBatch(p_msg, arrayTo);
				}
			}
			// With a batch size of 1 counter is reset after every parsed address, so this branch
			// only runs for larger sizes.
			if (counter != 0)
			{
				// There is still something in the buffer
				InternetAddress[] arrayToRemaining = new InternetAddress[counter];
				System.arraycopy(arrayTo, 0, arrayToRemaining, 0, counter);
				processBatch(p_msg, arrayToRemaining);
			}
		}
	}
	
	public void defineParamDescription()
	{
		super.defineParamDescription();
		addParamDescription("sql_query",
			"The SQL query to fetch all the email addresses.");
		addParamDescription("body", "The email's body value.");
	}
	
	/**
	 * Get the recipient email from the database.
	 * 
	 * @return A list of email address.
	 */
	protected List getRecipientEmails()
		throws SQLException
	{
		List emails = new ArrayList();
		String anEmail;
		Statement statement = null;
		try
		{
			statement = _connection.createStatement();
			// Only the first column is read, and nulls and empty strings are skipped; closing the
			// statement in finally also closes this result set.
			ResultSet rs = statement.executeQuery(_sqlQuery);
			while (rs.next())
			{
				anEmail = rs.getString(1);
				if (anEmail != null && !anEmail.equals(""))
					emails.add(anEmail);
			}
		}
		catch (SQLException e)
		{
			_logger.fatal("Could not get email addresses from the database" + e);
			// Rethrown, so executeProcedureWithParameters reports Failure.
			throw e;
		}
		finally
		{
			if (statement != null)
				statement.close();
		}
		return emails;
	}
	
	/**
	 * Send the email to the recipients in the arrayTo.
	 * 
	 * @param msg
	 *            The Message object.
	 * @param arrayTo
	 *            The array of recipients.
	 */
	private void processBatch(MimeMessage msg, Address[] arrayTo)
		throws MessagingException
	{
		int emailCount = arrayTo.length;
		if (emailCount > 0)
		{
			if (_logger.isInfoEnabled())
				_logger.info("Sending email to addresses in batch of " + emailCount + " emails");
			msg.setRecipients(Message.RecipientType.TO, arrayTo);
			try
			{
				Transport.send(msg);
				// Counted only when the whole batch goes through; on SendFailedException just the
				// addresses listed as sent are counted.
				_emailSent += emailCount;
			}
			catch (SendFailedException e)
			{
				Address[] validSent = e.getValidSentAddresses();
				if (validSent != null)
					_emailSent += validSent.length;
				Address[] validUnSentAddresses = e.getValidUnsentAddresses();
				Address[] invalidAddresses = e.getInvalidAddresses();
				saveInvalidEmail(invalidAddresses);
				// Valid but unsent addresses get a second try one at a time; any other
				// MessagingException leaves processBatch and ends sendEmail.
				if (validUnSentAddresses != null)
					sendOneByOne(msg, validUnSentAddresses);
			}
		}
	}
	
	private void sendOneByOne(MimeMessage msg, Address[] arrayTo)
		throws MessagingException
	{
		if (arrayTo != null)
		{
			int numberOfEmailsToSend = arrayTo.length;
			Address[] tmpAddress = new Address[1];
			for (int i = 0; i < numberOfEmailsToSend; i++)
			{
				try
				{
					tmpAddress[0] = arrayTo[i];
					// Transport.send with an address array delivers to those addresses only,
					// ignoring the TO recipients that processBatch set on the message.
					Transport.send(msg, tmpAddress);
					_emailSent++;
				}
				catch (SendFailedException e)
				{
					// A failed single send is counted as invalid even when the address itself
					// parsed.
					saveInvalidEmail(tmpAddress);
				}
			}
		}
	}
	
	private void saveInvalidEmail(Address[] arrayOfBadEmails)
	{
		if (arrayOfBadEmails != null)
		{
			int size = arrayOfBadEmails.length;
			for (int i = 0; i < size; i++)
				saveInvalidEmail(((InternetAddress) arrayOfBadEmails[i])
						.getAddress());
		}
	}
	
	private void saveInvalidEmail(String anEmail)
	{
		// Null entries are skipped and not counted.
		if (anEmail != null)
		{
			_numberOfInvalidEmails++;
			if (_logger.isInfoEnabled())
				_logger.info("Invalid email: " + anEmail);
		}
	}
	
} // Class SendEmailStringToAddresses
