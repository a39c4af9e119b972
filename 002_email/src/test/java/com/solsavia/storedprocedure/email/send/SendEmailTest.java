/*
 * Exercises this module's SMTP sending procedures against an in-process GreenMail server.
 * SendEmailString takes explicit To and CC addresses, SendEmailStringToAddresses takes its
 * addresses from a query, and SendEmailBlob and SendEmailBlobToAddresses take the body from a
 * table row. All four share the leading IN values: sender, two entries left empty here, subject,
 * content type and SMTP host. Each returns status, invalid count and sent count, and the tables
 * are prepared through sql before each run.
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

public class SendEmailTest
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
     * Runs the statements in order on one connection, each as an update, so later inserts see
     * earlier deletes.
     */
    private static void sql(String... p_statements) throws Exception
    {
        try (Connection l_connection = DriverManager.getConnection(System.getProperty("db.url"));
             Statement l_statement = l_connection.createStatement())
        {
            for (String l_sql : p_statements)
            {
                l_statement.executeUpdate(l_sql);
            }
        }
    }

    @Test
    public void sendsTheMailAsGiven() throws Exception
    {
        // The values after the SMTP host are the To address, the CC address and the body.
        Vector l_result = ProcedureRunner.run(new SendEmailString(), new String[] {"shop@example.com", "", "", "Your order",
            "text/html", "127.0.0.1", "ann@example.com", "bob@example.com", "<b>Shipped</b>"});

        // The sent count is 1 for the one message, although the server holds a copy for each
        // recipient.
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
        // With the server stopped the connection is refused, so the result reports Failure, counts
        // the single recipient as invalid and counts nothing as sent.
        _greenMail.stop();
        Vector l_result = ProcedureRunner.run(new SendEmailString(), new String[] {"shop@example.com", "", "", "Your order",
            "", "127.0.0.1", "ann@example.com", "", "Shipped"});

        assertEquals(Arrays.asList("Failure", 1, 0), l_result);
    }

    @Test
    public void sendsToTheAddressesOfTheQueryInChunks() throws Exception
    {
        // Four rows, one of them unparseable: three messages arrive and one address is counted
        // invalid.
        sql("DELETE FROM addresses", "INSERT INTO addresses VALUES ('ann@example.com'), ('<broken'), ('bob@example.com'), ('cid@example.com')");

        Vector l_result = ProcedureRunner.run(new SendEmailStringToAddresses(), new String[] {"shop@example.com", "", "", "News",
            "", "127.0.0.1", "SELECT email FROM addresses", "Hello all"});

        assertEquals(Arrays.asList("Success", 1, 3), l_result);
        assertEquals(3, _greenMail.getReceivedMessages().length);
        assertEquals("Hello all", ((String) _greenMail.getReceivedMessages()[2].getContent()).trim());
    }

    @Test
    public void sendsTheStoredBody() throws Exception
    {
        sql("DELETE FROM bodies", "INSERT INTO bodies VALUES (7, 'Stored body')");

        // After the recipients come the table name, the body column and the key value; the row
        // with key 7 supplies the body.
        Vector l_result = ProcedureRunner.run(new SendEmailBlob(), new String[] {"shop@example.com", "", "", "Stored",
            "", "127.0.0.1", "ann@example.com", "bob@example.com", "bodies", "body", "7"});

        assertEquals(Arrays.asList("Success", 0, 1), l_result);
        // Picks a copy received for the CC address, whose To header still names the To recipient.
        MimeMessage l_received = _greenMail.getReceivedMessagesForDomain("bob@example.com")[0];
        assertEquals("ann@example.com", l_received.getHeader("To", ","));
        assertEquals("Stored body", ((String) l_received.getContent()).trim());
    }

    @Test
    public void primaryKeyWithoutRowGivesAnEmptyBody() throws Exception
    {
        // With the bodies table empty no row matches key 7, yet the send succeeds with an empty
        // body.
        sql("DELETE FROM bodies");

        Vector l_result = ProcedureRunner.run(new SendEmailBlob(), new String[] {"shop@example.com", "", "", "Stored",
            "", "127.0.0.1", "ann@example.com", "", "bodies", "body", "7"});

        assertEquals(Arrays.asList("Success", 0, 1), l_result);
        assertEquals("", ((String) _greenMail.getReceivedMessages()[0].getContent()).trim());
    }

    @Test
    public void sendsTheStoredBodyToTheAddressesOfTheQuery() throws Exception
    {
        sql("DELETE FROM bodies", "INSERT INTO bodies VALUES (7, 'Stored body')",
            "DELETE FROM addresses", "INSERT INTO addresses VALUES ('ann@example.com'), ('bob@example.com')");

        // SendEmailBlobToAddresses takes the address query in place of To and CC, followed by the
        // same table, column and key values.
        Vector l_result = ProcedureRunner.run(new SendEmailBlobToAddresses(), new String[] {"shop@example.com", "", "", "Stored",
            "", "127.0.0.1", "SELECT email FROM addresses", "bodies", "body", "7"});

        assertEquals(Arrays.asList("Success", 0, 2), l_result);
        assertEquals("Stored body", ((String) _greenMail.getReceivedMessages()[1].getContent()).trim());
    }
}
