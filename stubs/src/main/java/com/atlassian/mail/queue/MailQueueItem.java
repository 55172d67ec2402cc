/* Host stand-in (stubs/): the mail library's MailQueueItem; only the members this plug-in calls. */
package com.atlassian.mail.queue;

public interface MailQueueItem
{
	String getSubject();
}
