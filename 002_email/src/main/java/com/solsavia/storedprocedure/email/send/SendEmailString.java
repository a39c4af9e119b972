/*
 * Sends one email whose To, CC and body values come as string parameters at indices 6 to 8, after
 * the common ones SendEmail reads.
 */
package com.solsavia.storedprocedure.email.send;

import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Send an email with a string body.
 */
public class SendEmailString extends SendEmail {
        
    protected String _to;
    protected String _cc;
    
    public String getProcedureName() {
        return "SendEmailString";
    }
    
    public boolean requiresDatabaseConnection() {
        return false;
    }
    
    public void defineParamDescription() {
        super.defineParamDescription();
        
        addParamDescription("toAddress", "The email's To value.");
        addParamDescription("ccAddress", "The email's CC value.");
        addParamDescription("body", "The email's body value.");
    }
    
    protected MimeMessage createEmail() throws MessagingException {
        MimeMessage msg = super.createEmail();
        if (_cc != null && !_cc.equals("")) {
            // CC is added only when non-empty and is stored as the raw header string.
            msg.setHeader("CC", _cc);
        }
        return msg;
    }
    
    protected void getClassParameters(Vector params) throws Exception {
        _to   = (String)params.elementAt(6);
        _cc   = (String)params.elementAt(7);
        _body = (String)params.elementAt(8);
    }
    
    protected void sendEmail(MimeMessage msg) throws MessagingException {//TODO: Extend accept multiple addresses
        try {
            // Transport.send(msg) takes its recipients from the message headers, so To must be set
            // before the call.
            msg.setHeader("TO", _to);
            Transport.send(msg);
            // Counts one sent email per call, whatever the To header holds.
            _emailSent++;
        }
        catch (MessagingException me) {
            // A failed send counts as one invalid email and is rethrown so the base class reports
            // Failure.
            _numberOfInvalidEmails++;
            throw me;
        }
    }
    
}
