/*
 * Checks the POP fetch procedures FetchEmailFromPop and FetchEmailWithLimit against an in-process
 * GreenMail POP3 server, with the messages table emptied before each test. Messages are built with
 * a bare sender address and no CC or date, then fetched with positional IN values. rows reads them
 * back by joining the chosen columns of each row into one pipe-separated string, so a whole row is
 * compared at once. Results are status, stored count and count left on the server.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class FetchEmailTest
{
    private GreenMail _greenMail;
    private GreenMailUser _user;

    @BeforeEach
    public void start() throws Exception
    {
        _greenMail = new GreenMail(ServerSetupTest.POP3);
        _greenMail.start();
        _user = _greenMail.setUser("ann@example.com", "ann", "secret");
        try (Connection l_connection = DriverManager.getConnection(System.getProperty("db.url")))
        {
            l_connection.createStatement().executeUpdate("DELETE FROM messages");
        }
    }

    @AfterEach
    public void stop()
    {
        _greenMail.stop();
    }

    private void deliver(String... p_subjects) throws Exception
    {
        for (String l_subject : p_subjects)
        {
            MimeMessage l_message = new MimeMessage((Session) null);
            l_message.setFrom("shop@example.com");
            l_message.setRecipients(MimeMessage.RecipientType.TO, "ann@example.com");
            l_message.setSubject(l_subject);
            l_message.setText("Body of " + l_subject);
            _user.deliver(l_message);
        }
    }

    /**
     * CONCAT_WS skips NULL columns, so a NULL sent_date adds nothing. Only the ends of the joined
     * string are trimmed, so a body ending in CRLF keeps it inside the string unless it is the
     * last column, as in "First|Body of First".
     */
    private static List<String> rows(String p_columns) throws Exception
    {
        List<String> l_rows = new ArrayList<String>();
        try (Connection l_connection = DriverManager.getConnection(System.getProperty("db.url")))
        {
            ResultSet l_resultSet = l_connection.createStatement().executeQuery("SELECT CONCAT_WS('|', " + p_columns + ") FROM messages ORDER BY id");
            while (l_resultSet.next())
            {
                l_rows.add(l_resultSet.getString(1).trim());
            }
        }
        return l_rows;
    }

    /**
     * Builds the seventeen FetchEmailFromPop values, naming the subject, to, from, full_from, body
     * and message_text columns and setting the flag column to new; only the password and the fetch
     * limit vary.
     */
    private static String[] fetchFromPop(String p_password, String p_limit)
    {
        return new String[] {"127.0.0.1", "ann", p_password, "messages", "subject", "to_address", "from_address", "full_from", "",
            "", "", "body", "message_text", "", "flag", "new", p_limit};
    }

    @Test
    public void fetchEmailFromPopStoresEveryMessageAndDeletesIt() throws Exception
    {
        deliver("First", "Second");

        // Limit 0 fetched both messages, storing two and leaving none. full_from equals
        // from_address here because deliver sets no display name.
        assertEquals(Arrays.asList("Success", 2, 0), ProcedureRunner.run(new FetchEmailFromPop(), fetchFromPop("secret", "0")));

        assertEquals(Arrays.asList("First|ann@example.com|shop@example.com|shop@example.com|Body of First\r\n|Body of First\r\n|new",
            "Second|ann@example.com|shop@example.com|shop@example.com|Body of Second\r\n|Body of Second\r\n|new"),
            rows("subject, to_address, from_address, full_from, body, message_text, flag"));
        assertEquals(0, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void fetchEmailFromPopAppliesTheFetchLimit() throws Exception
    {
        deliver("First", "Second", "Third");

        // Limit 1 of three: only the first delivered message is stored, and the other two remain
        // on the server.
        assertEquals(Arrays.asList("Success", 1, 2), ProcedureRunner.run(new FetchEmailFromPop(), fetchFromPop("secret", "1")));

        assertEquals(Arrays.asList("First|Body of First"), rows("subject, message_text"));
        assertEquals(2, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void fetchEmailWithLimitReportsTheRemainingMessages() throws Exception
    {
        deliver("First", "Second", "Third");

        // FetchEmailWithLimit takes fifteen values: the table, then seven column slots, with sent
        // date, CC and content type left empty; then an empty entry, the flag column and its
        // value, and a trailing limit. Limit 2 of three stores two and reports one remaining.
        assertEquals(Arrays.asList("Success", 2, 1), ProcedureRunner.run(new FetchEmailWithLimit(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "to_address", "from_address", "", "", "", "body", "", "flag", "new", "2"}));

        assertEquals(Arrays.asList("First|ann@example.com|shop@example.com|Body of First\r\n|new",
            "Second|ann@example.com|shop@example.com|Body of Second\r\n|new"), rows("subject, to_address, from_address, body, flag"));
        assertEquals(1, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void wrongPasswordGivesFailure() throws Exception
    {
        deliver("First");

        // A rejected login stores nothing and leaves the message in the mailbox.
        assertEquals(Arrays.asList("Failure", 0, 0), ProcedureRunner.run(new FetchEmailFromPop(), fetchFromPop("wrong", "0")));
        assertEquals(1, _greenMail.getReceivedMessages().length);
    }

    @Test
    public void messageWithoutDateIsStored() throws Exception
    {
        // This raw message has no Date header, so its NULL sent_date drops out of the joined row,
        // leaving just the subject.
        _user.deliver(new MimeMessage((Session) null, new ByteArrayInputStream(
            "From: shop@example.com\r\nSubject: No date\r\n\r\nA body\r\n".getBytes("US-ASCII"))));

        assertEquals(Arrays.asList("Success", 1, 0), ProcedureRunner.run(new FetchEmailFromPop(), new String[] {"127.0.0.1", "ann", "secret",
            "messages", "subject", "", "", "", "sent_date", "", "", "", "", "", "", "", "0"}));
        assertEquals(Arrays.asList("No date"), rows("subject, sent_date"));
    }
}
