package com.solsavia.storedprocedure.email.send;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * The SMTPAuthenticator class is used to create an SMTP authenticator using
 * JavaMail. It requires the inputing of a username and password combination.
 */

public class SMTPAuthenticator
	extends
		Authenticator
{
	private String		_user, _password;
	
	public SMTPAuthenticator()
	{
		super();
	}
	
	public SMTPAuthenticator(String p_user, String p_password)
	{
		super();
		_user = p_user;
		_password = p_password;
	}
	/**
	 * JavaMail calls this when the session asks for a login. After the no-argument constructor,
	 * both user and password are null.
	 */
	public PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(_user, _password);
	}
} // SMTPAuthenticator
