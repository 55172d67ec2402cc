/* Host stand-in (stubs/): Jira's MailAttachmentsManagerFactory; only the members this plug-in calls. */
package com.atlassian.jira.mail.util;

public interface MailAttachmentsManagerFactory
{
	MailAttachmentsManager createAttachmentsManager();
}
