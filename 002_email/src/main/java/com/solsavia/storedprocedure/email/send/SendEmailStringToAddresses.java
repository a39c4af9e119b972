package com.solsavia.storedprocedure.email.send;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Send an email with a string body to the addresses collected from the SQL statement.
 */
public class SendEmailStringToAddresses extends SendEmail {
    
    protected static final int EMAIL_CHUNK_SIZE = 2;
    
    protected String _sqlQuery;
    
    public String getProcedureName() {
        return "SendEmailStringToAddresses";
    }
    
    public boolean requiresDatabaseConnection() {
        return true;
    }
        
    protected void getClassParameters(Vector params) throws Exception {
        // class parameters
        _sqlQuery = (String)params.elementAt(6);
        _body = (String)params.elementAt(7);
    }
    
    /**
     * Only the first column of each row is read. Rows that are null or empty are skipped and not
     * counted as invalid.
     */
    protected void sendEmail(MimeMessage msg) throws Exception {
        // Addresses are collected and sent in chunks of EMAIL_CHUNK_SIZE
        InternetAddress[] arrayTo = new InternetAddress[EMAIL_CHUNK_SIZE];
        int counter = 0;
        
        Statement statement = _connection.createStatement();
        try {
            ResultSet rs = statement.executeQuery(_sqlQuery);
            while (rs.next()) {
                String anEmail = rs.getString(1);
                if (anEmail != null && !anEmail.equals("")) {
                    try {
                        arrayTo[counter] = new InternetAddress(anEmail);
                        counter++;
                    }
                    catch (AddressException e) {
                        // Save the record of the bad email addres
                        saveInvalidEmail(anEmail);
                    }

                    // counter grows only on addresses that parse, so each chunk holds exactly
                    // EMAIL_CHUNK_SIZE valid addresses.
                    if (counter == EMAIL_CHUNK_SIZE) {
                        processChunk(arrayTo, msg);
                        counter = 0;
                    }
                }
            }
        
            // The remaining emails are sent to Transport.send if they exists.
            if (counter != 0) {
                // The shared array still holds addresses from the previous chunk past counter.
                // With 5 addresses, the chunks are 2, 2 and then 1, and the last one is copied
                // into its own array of length 1.
                InternetAddress[] arrayToRemaining = new InternetAddress[counter];
                System.arraycopy(arrayTo, 0, arrayToRemaining, 0, counter);
                processChunk(arrayToRemaining, msg);
            }
        }
        finally {
            statement.close();
        }
    }
    
    public void defineParamDescription() {
        super.defineParamDescription();
        addParamDescription("sql_query", "The SQL query to fetch all the email addresses.");
        addParamDescription("body", "The email's body value.");
    }
    
    protected MimeMessage createEmail() throws MessagingException {
    
        return super.createEmail();
    }

    /**
     * Try to send the emails while dealing with errors.
     * 
     * 
     * @param arrayTo - an array of emails
     * @param msg - the message (same for all emails)
     * @throws Exception
     */
    private void processChunk(Address[] arrayTo, MimeMessage msg) throws Exception {
        // A null array ends the recursion when a failure reports no unsent valid addresses.
        if (arrayTo == null) {
            return;
        }
        int counter = arrayTo.length;
        try{
            Transport.send(msg, arrayTo);
            _emailSent += counter;
        }
        catch ( SendFailedException dfe ) {       // catch invalid recipients
            System.out.println("javax.mail.SendFailedException raised for:");
    
            // If present, count the addresses the message was sent to
            Address[] validSent = dfe.getValidSentAddresses();
            // A partial delivery adds only the addresses the failure reports as sent.
            if (validSent != null)
                _emailSent += validSent.length;
    
            // Valid addresses the message was not sent to
            Address[] validUnSent = dfe.getValidUnsentAddresses();
    
            // Invalid addresses
            Address[] invalid = dfe.getInvalidAddresses();
            
            // With no invalid addresses reported, the unsent ones are retried one at a time so one
            // bad recipient cannot block the rest. Otherwise the invalid ones are counted and the
            // rest are retried as a chunk.
            if (invalid == null) {
                // Try to send one by one every email in validUnSent
                trySendingOneEmail(validUnSent, msg);
            }else {
                saveInvalidEmail(invalid);
            
                // Retry with validUnSent array
                  processChunk(validUnSent, msg);
            }
        }
    }
    
    
    /**
     * Each address is sent alone, and a failed one is counted as invalid. The one-slot array is
     * reused for each address.
     */
    private void trySendingOneEmail(Address[] arrayTo, MimeMessage msg) throws Exception {
        if (arrayTo != null) {
            int numberOfEmailsToSend = arrayTo.length;
            Address[] tmpAddress = new Address[1];
            
            for (int i = 0; i < numberOfEmailsToSend; i++) {
                try {
                    tmpAddress[0] = arrayTo[i];
                    Transport.send(msg, tmpAddress);
                    _emailSent++;
                }catch ( SendFailedException dfe) {     // catch invalid recipients
                    System.out.println("Can not check MX records for recipient: " + arrayTo[i]);
                    saveInvalidEmail(tmpAddress);
                }
            }
        }
    }
    
    /**
     * Only the count is kept. The address text itself is not stored.
     */
    private void saveInvalidEmail(String anEmail) {
        if (anEmail != null) {
            _numberOfInvalidEmails++;
        }
    }
    
    private void saveInvalidEmail(Address[] arrayOfBadEmails) {
        if (arrayOfBadEmails != null) {
            int size = arrayOfBadEmails.length;
            for (int i = 0; i < size; i++) {
                saveInvalidEmail(((InternetAddress)arrayOfBadEmails[i]).getAddress());
            }
        }
    }
}
