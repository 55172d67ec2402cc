/* Host stand-in (stubs/): the mail library's MailServer; only the members this plug-in calls. */
package com.atlassian.mail.server;

public interface MailServer
{
	Long getId();

	String getName();
}
