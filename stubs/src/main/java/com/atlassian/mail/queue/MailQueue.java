/* Host stand-in (stubs/): the mail library's MailQueue; only the members this plug-in calls. */
package com.atlassian.mail.queue;

public interface MailQueue
{
	void addItem(MailQueueItem item);

	int size();

	java.util.Queue<MailQueueItem> getQueue();

	java.util.Queue<MailQueueItem> getErrorQueue();

	void emptyErrorQueue();

	boolean isSending();

	void sendBuffer();
}
