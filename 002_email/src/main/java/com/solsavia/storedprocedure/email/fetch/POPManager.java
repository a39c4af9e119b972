/*
 * Reads a POP3 INBOX through JavaMail and later removes the messages flagged as deleted. Callers
 * construct it, call fetch, read getMessages and getNumberOfEmails, then call freeMemory, which
 * closes the folder with expunge and then the store.
 */
package com.solsavia.storedprocedure.email.fetch;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/**
* Connects to a POP3 server and reads the messages of its INBOX.
*
*/
public class POPManager
{
    protected Message[]		_msgs;
    protected int		_numberOfEmails;
    protected Session		_session;
    protected Store 		_store;
    protected Folder 		_folder;

    public POPManager() throws Exception
    {
        _session = Session.getDefaultInstance(System.getProperties(),
                                    null);
        _store = _session.getStore("pop3");
    }

    public void freeMemory() throws Exception
    {
        // The folder is closed, expunging flagged messages, before the store connection closes.
        delete();
        _store.close();
    }

    public void fetch(String host, String user,String password) throws Exception
    {
        // Reset first so that a failed connect leaves the count at zero.
        _numberOfEmails = 0;
        _store.connect(host,user,password);
        _folder = _store.getFolder("INBOX");
        // Read-write mode lets DELETED flags set on messages be expunged on close.
        _folder.open(Folder.READ_WRITE);
        _numberOfEmails = _folder.getMessageCount();
        // With an empty INBOX, _msgs is not assigned, so getMessages returns null on a fresh
        // instance.
        if (_numberOfEmails > 0)
        {
            _msgs = _folder.getMessages();
        }
    }

    /**
    * closes the folder, expunging the messages flagged as deleted.
    */
    private void delete() throws Exception
    {
        if (_folder != null && _folder.isOpen())
        {
            _folder.close(true);
        }
    }

    /**
    * @return Message[]
    */
    public Message[] getMessages()
    {
        return _msgs;
    }
    /**
     * @return int
     */
     public int getNumberOfEmails()
     {
         return _numberOfEmails;
     }
}
