/*
 * Runs the two POP fetch procedures against an in-process GreenMail POP3 server and checks the
 * rows they write to the messages table and what they leave in the mailbox. Each test starts with
 * a fresh server holding one user and an empty messages table. It delivers mail with deliver or
 * deliverRaw, runs a procedure through ProcedureRunner with positional IN values, then reads the
 * table back through rows. FetchEmail takes fourteen IN values and answers a status and a stored
 * count. FetchEmailFromPop takes seventeen, ending in a fetch limit, and also answers how many
 * messages it left on the server.
 */
package com.solsavia.storedprocedure.email.fetch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solsavia.storedprocedure.ProcedureRunner;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class FetchEmailTest
{
    /**
     * Fixed sent time in epoch milliseconds, so the expected sent_date text can be built with new
     * Timestamp(SENT).toString().
     */
    private static final long SENT = 1700000000000L;

    private GreenMail _greenMail;
    private GreenMailUser _user;

    @BeforeEach
    public void start() throws Exception
    {
        _greenMail = new GreenMail(ServerSetupTest.POP3);
        _greenMail.start();
        // Mail is delivered straight into this user's mailbox, and the procedures log in with the
        // login and password given here.
        _user = _greenMail.setUser("ann@example.com", "ann", "secret");
        // Clearing messages before each test keeps rows from earlier tests out of the ORDER BY id
        // reads; db.url is the same property ProcedureRunner.run opens its connection from.
        try (Connection l_connection = DriverManager.getConnection(System.getProperty("db.url")))
        {
            l_connection.createStatement().executeUpdate("DELETE FROM messages");
        }
    }

    @AfterEach
    public void stop()
    {
        // Stops the server so the next test's start can bind the same port again.
        _greenMail.stop();
    }

    /**
     * Builds one plain-text message per subject, all with the same display-name sender, To, CC and
     * sent date, and drops each into the user's mailbox in argument order; the body is "Body of "
     * plus the subject.
     */
    private void deliver(String... p_subjects) throws Exception
    {
        for (String l_subject : p_subjects)
        {
            // A null session is enough because the message is only built here, never sent through
            // a transport.
            MimeMessage l_message = new MimeMessage((Session) null);
            l_message.setFrom(new InternetAddress("shop@example.com", "The Shop"));
            l_message.setRecipients(Message.RecipientType.TO, "ann@example.com");
            // Nothing is delivered to the CC address; the header only gives the cc column a value
            // to hold.
            l_message.setRecipients(Message.RecipientType.CC, "bob@example.com");
            l_message.setSubject(l_subject);
            l_message.setSentDate(new Date(SENT));
            l_message.setText("Body of " + l_subject);
            _user.deliver(l_message);
        }
    }

    /**
     * Parses a raw message whose headers are the fixed From and To lines plus p_headers. p_headers
     * must end with CRLF, so that the CRLF added after it forms the blank line that starts the
     * body. No Date header is added, which the date test relies on.
     */
    private void deliverRaw(String p_headers) throws Exception
    {
        _user.deliver(new MimeMessage((Session) null, new ByteArrayInputStream(
            ("From: shop@example.com\r\nTo: ann@example.com\r\n" + p_headers + "\r\nA body\r\n").getBytes("US-ASCII"))));
    }

    /**
     * Reads the given columns of every row in id order as strings. Byte arrays are decoded with
     * the platform charset, SQL NULL becomes the text "null" through String.valueOf, and each
     * value is trimmed, so a body ending in a line break compares equal to its plain text.
     */
    static List<List<String>> rows(String p_columns) throws Exception
    {
        List<List<String>> l_rows = new ArrayList<List<String>>();
        try (Connection l_connection = DriverManager.getConnection(System.getProperty("db.url")))
        {
            ResultSet l_resultSet = l_connection.createStatement().executeQuery("SELECT " + p_columns + " FROM messages ORDER BY id");
            while (l_resultSet.next())
            {
                List<String> l_row = new ArrayList<String>();
                for (int i = 1; i <= l_resultSet.getMetaData().getColumnCount(); i++)
                {
                    Object l_value = l_resultSet.getObject(i);
                    l_row.add((l_value instanceof byte[] ? new String((byte[]) l_value) : String.valueOf(l_value)).trim());
                }
                l_rows.add(l_row);
            }
        }
        return l_rows;
    }

    @Test
    public void fetchEmailStoresEveryMessageAndDeletesIt() throws Exception
    {
        deliver("First", "Second");

        // Fourteen IN values: host, login, password and table; then the column names for subject,
        // to, from, sent date, CC, content type and body; then an empty entry; and finally the
        // flag column and the value written to it.
        assertEquals(Arrays.asList("Success", 2), ProcedureRunner.run(new FetchEmail(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "to_address", "from_address", "sent_date", "cc", "content_type", "body", "", "flag", "new"}));

        assertEquals(Arrays.asList(
            Arrays.asList("First", "ann@example.com", "shop@example.com", new Timestamp(SENT).toString(), "bob@example.com",
                "text/plain; charset=us-ascii", "Body of First", "new"),
            Arrays.asList("Second", "ann@example.com", "shop@example.com", new Timestamp(SENT).toString(), "bob@example.com",
                "text/plain; charset=us-ascii", "Body of Second", "new")),
            rows("subject, to_address, from_address, sent_date, cc, content_type, body, flag"));
        // The mailbox is empty afterwards, so every stored message was also deleted from the
        // server.
        assertEquals(0, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void fetchEmailFromPopStoresFullFromAndText() throws Exception
    {
        deliver("First");

        // Seventeen values: the fourteen FetchEmail positions gain full_from after from_address
        // and message_text after body, and end with the fetch limit. Limit 0 fetched the single
        // message and left 0 behind.
        assertEquals(Arrays.asList("Success", 1, 0), ProcedureRunner.run(new FetchEmailFromPop(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "to_address", "from_address", "full_from", "sent_date", "cc", "content_type", "body",
            "message_text", "", "flag", "new", "0"}));

        // full_from keeps the display name while from_address holds the bare address; the parent
        // column stays NULL.
        assertEquals(Arrays.asList(Arrays.asList("First", "ann@example.com", "shop@example.com", "The Shop <shop@example.com>",
            new Timestamp(SENT).toString(), "bob@example.com", "text/plain; charset=us-ascii", "Body of First", "Body of First", "null", "new")),
            rows("subject, to_address, from_address, full_from, sent_date, cc, content_type, body, message_text, parent, flag"));
        assertEquals(0, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void emptyColumnNamesAreLeftOut() throws Exception
    {
        deliver("First");

        // Only subject and message_text are named. Every empty name, the flag column included,
        // leaves its column NULL, which is read back as "null".
        assertEquals(Arrays.asList("Success", 1, 0), ProcedureRunner.run(new FetchEmailFromPop(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "", "", "", "", "", "", "", "message_text", "", "", "", "0"}));

        assertEquals(Arrays.asList(Arrays.asList("First", "null", "null", "Body of First", "null")),
            rows("subject, to_address, sent_date, message_text, flag"));
    }

    @Test
    public void fetchLimitLeavesTheRestOnTheServer() throws Exception
    {
        deliver("First", "Second", "Third");

        // Limit 2 with three messages waiting: two are stored in delivery order and the result
        // reports one left, which the mailbox count confirms.
        assertEquals(Arrays.asList("Success", 2, 1), ProcedureRunner.run(new FetchEmailFromPop(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "", "", "", "", "", "", "", "", "", "", "", "2"}));

        assertEquals(Arrays.asList(Arrays.asList("First"), Arrays.asList("Second")), rows("subject"));
        assertEquals(1, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void wrongPasswordGivesFailure() throws Exception
    {
        deliver("First");

        // With a rejected login neither procedure stores anything, and the message remains in the
        // mailbox for a later fetch.
        assertEquals(Arrays.asList("Failure", 0), ProcedureRunner.run(new FetchEmail(), new String[] {"127.0.0.1", "ann", "wrong",
            "messages", "subject", "", "", "", "", "", "", "", "", ""}));
        assertEquals(Arrays.asList("Failure", 0, 0), ProcedureRunner.run(new FetchEmailFromPop(), new String[] {"127.0.0.1", "ann", "wrong",
            "messages", "subject", "", "", "", "", "", "", "", "", "", "", "", "0"}));
        assertEquals(1, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void messageWithoutDateIsStored() throws Exception
    {
        // The raw message has no Date header. Each procedure fetches its own delivery, and both
        // report Success with sent_date stored as NULL.
        deliverRaw("Subject: No date\r\n");
        assertEquals(Arrays.asList("Success", 1), ProcedureRunner.run(new FetchEmail(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "", "", "sent_date", "", "", "", "", "", ""}));
        deliverRaw("Subject: No date\r\n");
        assertEquals(Arrays.asList("Success", 1, 0), ProcedureRunner.run(new FetchEmailFromPop(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "", "", "", "sent_date", "", "", "", "", "", "", "", "0"}));

        assertEquals(Arrays.asList(Arrays.asList("No date", "null"), Arrays.asList("No date", "null")), rows("subject, sent_date"));
    }

    @Test
    public void unreadableBodyStaysOnTheServer() throws Exception
    {
        deliver("First");
        // x-unknown is not a transfer encoding JavaMail can decode, so reading the body fails for
        // this message only.
        deliverRaw("Subject: Unreadable\r\nContent-Transfer-Encoding: x-unknown\r\n");

        // Result Failure, 1, 1: the readable message is stored and deleted, while the unreadable
        // one is neither stored nor deleted, and that one failed message is enough to report
        // Failure.
        assertEquals(Arrays.asList("Failure", 1, 1), ProcedureRunner.run(new FetchEmailFromPop(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "", "", "", "", "", "", "body", "", "", "", "", "0"}));

        assertEquals(Arrays.asList(Arrays.asList("First", "Body of First")), rows("subject, body"));
        assertEquals("Unreadable", _greenMail.getReceivedMessages()[0].getSubject());
    }
}
