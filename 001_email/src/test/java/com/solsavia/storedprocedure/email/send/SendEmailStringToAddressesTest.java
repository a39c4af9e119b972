/*
 * Sends one message per address returned by an SQL query through SendEmailStringToAddresses to an
 * in-process GreenMail SMTP server, then inspects what arrived. The addresses table is refilled
 * before each run, and send wraps the procedure's eight positional IN values. Each result is
 * checked as status, count of rejected addresses and count of sent messages.
 */
package com.solsavia.storedprocedure.email.send;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solsavia.storedprocedure.ProcedureRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SendEmailStringToAddressesTest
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

    /**
     * Replaces the whole addresses table with one row per given value, in argument order.
     */
    private static void addresses(String... p_emails) throws Exception
    {
        try (Connection l_connection = DriverManager.getConnection(System.getProperty("db.url"));
             Statement l_statement = l_connection.createStatement())
        {
            l_statement.executeUpdate("DELETE FROM addresses");
            for (String l_email : p_emails)
            {
                l_statement.executeUpdate("INSERT INTO addresses VALUES ('" + l_email + "')");
            }
        }
    }

    private static Vector send(String p_contentType, String p_smtp) throws Exception
    {
        return send("", p_contentType, p_smtp);
    }

    /**
     * IN values in order: sender, an empty entry, envelope sender, subject, content type, SMTP
     * value, address query and body. The two-argument send passes an empty envelope sender.
     */
    private static Vector send(String p_evpFrom, String p_contentType, String p_smtp) throws Exception
    {
        return ProcedureRunner.run(new SendEmailStringToAddresses(), new String[] {"shop@example.com", "", p_evpFrom, "News",
            p_contentType, p_smtp, "SELECT email FROM addresses", "Hello all"});
    }

    @Test
    public void sendsTheBodyToEachAddressOfTheQuery() throws Exception
    {
        addresses("ann@example.com", "bob@example.com");

        // Each address gets its own message with only itself in To, and the messages arrive in
        // query order.
        assertEquals(Arrays.asList("Success", 0, 2), send("", "127.0.0.1"));
        MimeMessage[] l_received = _greenMail.getReceivedMessages();
        assertEquals(2, l_received.length);
        assertEquals("ann@example.com", l_received[0].getHeader("To", ","));
        assertEquals("bob@example.com", l_received[1].getHeader("To", ","));
        assertEquals("News", l_received[1].getSubject());
        assertEquals("Hello all", ((String) l_received[1].getContent()).trim());
        // An empty content type is sent as text/plain.
        assertEquals("text/plain", l_received[1].getContentType());
    }

    @Test
    public void rejectedAddressCountsInvalidAndTheOthersAreSent() throws Exception
    {
        // The unparseable middle row is counted as one invalid address and does not stop the two
        // valid ones from being sent.
        addresses("ann@example.com", "<broken", "bob@example.com");

        assertEquals(Arrays.asList("Success", 1, 2), send("", "127.0.0.1"));
        assertEquals(2, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void logsInWithTheUserAndPasswordOfTheSmtpValue() throws Exception
    {
        // Once the server has this user, a login with the wrong password fails the whole run with
        // nothing counted, while the right password, or no login at all, sends.
        _greenMail.setUser("ann@example.com", "ann", "secret");
        addresses("bob@example.com");

        // The SMTP value is host, login and password joined by colons; a bare host sends without
        // logging in.
        assertEquals(Arrays.asList("Failure", 0, 0), send("", "127.0.0.1:ann:wrong"));
        assertEquals(Arrays.asList("Success", 0, 1), send("", "127.0.0.1:ann:secret"));
        assertEquals(Arrays.asList("Success", 0, 1), send("", "127.0.0.1"));
    }

    @Test
    public void keepsTheContentTypeGiven() throws Exception
    {
        addresses("ann@example.com");

        send("text/html", "127.0.0.1");
        assertEquals("text/html", _greenMail.getReceivedMessages()[0].getContentType());
    }

    @Test
    public void envelopeSenderIsKeptForItsOwnCallOnly() throws Exception
    {
        addresses("ann@example.com");

        send("bounce@example.com", "", "127.0.0.1");
        send("", "", "127.0.0.1");
        MimeMessage[] l_received = _greenMail.getReceivedMessages();
        // Return-Path shows the envelope sender: the bounce address for the first call, then the
        // From address again once the envelope sender is empty, so it does not carry over between
        // calls.
        assertEquals("<bounce@example.com>", l_received[0].getHeader("Return-Path", ","));
        assertEquals("<shop@example.com>", l_received[1].getHeader("Return-Path", ","));
    }
}
