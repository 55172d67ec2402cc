/* Host stand-in (stubs/): the mail library's MailServerManager; only the members this plug-in calls. */
package com.atlassian.mail.server;

public interface MailServerManager
{

	boolean isDefaultSMTPMailServerDefined();

	SMTPMailServer getDefaultSMTPMailServer();

	java.util.List<SMTPMailServer> getSmtpMailServers();

	Long create(MailServer mailServer) throws com.atlassian.mail.MailException;

	void update(MailServer mailServer) throws com.atlassian.mail.MailException;

	void delete(Long mailServerId) throws com.atlassian.mail.MailException;
}
