/* Host stand-in (stubs/): the mail library's MailProtocol; only the members this plug-in calls. */
package com.atlassian.mail;

public enum MailProtocol
{
	SMTP
}
