/* Host stand-in (stubs/): the mail library's MailException; only the members this plug-in calls. */
package com.atlassian.mail;

public class MailException extends Exception
{
	public MailException()
	{
	}

	public MailException(String message)
	{
		super(message);
	}
}
