package com.solsavia.storedprocedure.email.send;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solsavia.storedprocedure.ProcedureRunner;

import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SendEmailStringTest
{
    private GreenMail _greenMail;

    @BeforeEach
    public void startMailServer()
    {
        _greenMail = new GreenMail(ServerSetupTest.SMTP);
        _greenMail.start();
    }

    @AfterEach
    public void stopMailServer()
    {
        _greenMail.stop();
    }

    @Test
    public void sendsTheMailAsGiven() throws Exception
    {
        Vector l_result = ProcedureRunner.run(new SendEmailString(), new String[] {"shop@example.com", "", "", "Your order",
            "text/html", "127.0.0.1", "ann@example.com", "bob@example.com", "<b>Shipped</b>"});

        assertEquals(Arrays.asList("Success", 0, 1), l_result);
        // one copy for the To and one for the CC mailbox
        MimeMessage[] l_received = _greenMail.getReceivedMessages();
        assertEquals(2, l_received.length);
        assertEquals("ann@example.com", l_received[0].getHeader("To", ","));
        assertEquals("bob@example.com", l_received[0].getHeader("CC", ","));
        assertEquals("Your order", l_received[0].getSubject());
        assertEquals("<b>Shipped</b>", ((String) l_received[0].getContent()).trim());
        assertEquals("text/html", l_received[0].getContentType());
    }

    @Test
    public void refusedConnectionCountsTheAddressInvalid() throws Exception
    {
        _greenMail.stop();
        Vector l_result = ProcedureRunner.run(new SendEmailString(), new String[] {"shop@example.com", "", "", "Your order",
            "", "127.0.0.1", "ann@example.com", "", "Shipped"});

        assertEquals(Arrays.asList("Failure", 1, 0), l_result);
    }
}
