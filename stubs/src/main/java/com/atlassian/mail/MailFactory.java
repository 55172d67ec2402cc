/* Host stand-in (stubs/): the mail library's MailFactory; only the members this plug-in calls. */
package com.atlassian.mail;

public class MailFactory
{
	/**
	 * The host's mail server manager.
	 */
	public static com.atlassian.mail.server.MailServerManager getServerManager()
	{
		return com.atlassian.jira.component.ComponentAccessor.getMailServerManager();
	}
}
