/* Host stand-in (stubs/): the mail library's SMTPMailServer; only the members this plug-in calls. */
package com.atlassian.mail.server;

public interface SMTPMailServer extends MailServer
{
	String getDefaultFrom();

	String getPrefix();

	void setPrefix(String prefix);

	void send(com.atlassian.mail.Email email) throws com.atlassian.mail.MailException;
}
