package com.solsavia.storedprocedure.email.fetch;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class POPManager {
	/**
	 * Commons logging
	 */
	protected Log _logger = LogFactory.getLog(this.getClass());

	/**
	 * All email messages in the POP
	 */
	protected Message[] _msgs;

	/**
	 * Total number of emails in folder
	 */
	protected int _numberOfEmails;

	/**
	 * Mail Session
	 */
	protected Session _session;

	/**
	 * Store to the POP 3
	 */
	protected Store _store;

	/**
	 * Folder to be processed
	 */
	protected Folder _folder;

	/**
	 * Constructor
	 * 
	 * @throws MessagingException
	 *             If the POP 3 provider is not available
	 */
	public POPManager() throws MessagingException {
		// getDefaultInstance returns one session shared across the JVM, so properties changed
		// after its first creation have no effect here.
		_session = Session.getDefaultInstance(System.getProperties(), null);
		_store = _session.getStore("pop3");
	}

	/**
	 * Frees the memory allocated by the object. All flagged messages are removed and the store is CLOSED. This method MUST ALWAYS be called.
	 * 
	 * @throws MessagingException
	 *             Thrown if a problem occurs while removing emails flagged as deleted or closing the store
	 */
	public void freeMemory() throws MessagingException {
		// Deletes all flagged messages and closes the folder.
		delete();
		// The folder is closed before the store. POP3 removes DELETED messages only when the
		// folder closes with expunge.
		_store.close(); // Closes pop.
	}

	/**
	 * Fetches all messages in the POP. This method should be calling after construction and before retrieving the messages.
	 * 
	 * @param pserver Name of the pop server
	 * @param plogin POP Login
	 * @param ppassword POP Password
	 * @throws MessagingException If any error occurs while collecting messages
	 */
	public void fetch(String pserver, String plogin, String ppassword) throws MessagingException {
		 if (_logger.isInfoEnabled()) {
			 _logger.info("Trying to fetch emails from POP server " + pserver + " for user " + plogin + "...");
		 }
		
		// Reset before connecting so that a failed connection leaves the count at 0.
		_numberOfEmails = 0;
		
		_store.connect(pserver, plogin, ppassword); // Connects pop.
		
		if (_logger.isInfoEnabled()) {
			_logger.info("Connected to host successfully");
		}

		_folder = _store.getFolder("INBOX"); // Opens the POP "INBOX" folder.
		// READ_WRITE is required to set DELETED flags and for close(true) to expunge them.
		_folder.open(Folder.READ_WRITE);

		_numberOfEmails = _folder.getMessageCount();

		 if (_logger.isInfoEnabled()) {
			 _logger.info("Number of emails in POP: " + _numberOfEmails);
		 }
		
		 if (_logger.isInfoEnabled()) {
			 _logger.info("Trying to retrieve emails...");
		 }
		
		
		if (_numberOfEmails > 0) {
			// _msgs stays null when the inbox is empty.
			_msgs = _folder.getMessages(); // Gets messages and buffers them
		}
		 if (_logger.isInfoEnabled()) {
			 _logger.info("Emails successfully retrieved");
		 }		 
	}

	/**
	 * Deletes all messages from the POP whose flag has been marked with DELETED
	 * 
	 * @throws MessagingException
	 */
	private void delete() throws MessagingException {
		 if (_logger.isInfoEnabled()) {
			 _logger.debug("Deleting flagged emails from the POP server");
		 }
		 
		// If the input is true Messages which were marked DELETED will be
		// removed from the app's mailbox. 
		// To clear the messages pass in true otherwise pass in false.
		if (_folder != null && _folder.isOpen()) {
			// Skipped when fetch failed before the folder was opened.
			_folder.close(true); // Removes flaged messages and closes folder.
		}
	}

	/**
	 * Returns all messages in the POP, even those from which the emails have been marked for deletion.
	 * 
	 * @return All email messages in the POP 
	 */
	public Message[] getMessages() {
		return _msgs;
	}
	
	/**
	 * Returns the number of emails in the POP
	 * 
	 * @return Number of emails in the POP 
	 */
	public int getNumberOfEmails() {
		return _numberOfEmails;
	}
}
