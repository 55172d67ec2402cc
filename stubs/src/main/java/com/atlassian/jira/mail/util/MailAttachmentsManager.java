/* Host stand-in (stubs/): Jira's MailAttachmentsManager; only the members this plug-in calls. */
package com.atlassian.jira.mail.util;

public interface MailAttachmentsManager
{
}
