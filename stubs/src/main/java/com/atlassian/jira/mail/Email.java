/* Host stand-in (stubs/): Jira's Email; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public class Email extends com.atlassian.mail.Email
{
	public Email(String to)
	{
		super(to);
	}

	public Email(String to, String cc, String bcc)
	{
		super(to, cc, bcc);
	}
}
