/* Stand-in host (stubs/): the mail library's MailQueue: each item added is sent at once through the host's default SMTP server (the outbox); a failed one goes to the error queue. */
package standin.mail;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;

public class HostMailQueue implements MailQueue
{
	private static final Logger LOG = Logger.getLogger(HostMailQueue.class);

	private final MailServerManager fMailServerManager;
	private final Queue<MailQueueItem> fQueue = new ConcurrentLinkedQueue<>();
	private final Queue<MailQueueItem> fErrorQueue = new ConcurrentLinkedQueue<>();

	public HostMailQueue(MailServerManager mailServerManager)
	{
		fMailServerManager = mailServerManager;
	}

	@Override
	public void addItem(MailQueueItem item)
	{
		// Unlike Atlassian's mail queue, which holds items until its scheduled flush runs, this
		// stub sends each added item at once.
		fQueue.add(item);
		sendBuffer();
	}

	@Override
	public int size()
	{
		return fQueue.size();
	}

	@Override
	public Queue<MailQueueItem> getQueue()
	{
		return fQueue;
	}

	@Override
	public Queue<MailQueueItem> getErrorQueue()
	{
		return fErrorQueue;
	}

	@Override
	public void emptyErrorQueue()
	{
		fErrorQueue.clear();
	}

	@Override
	public boolean isSending()
	{
		// A fixed false, even while sendBuffer is running.
		return false;
	}

	@Override
	public synchronized void sendBuffer()
	{
		MailQueueItem item;
		while ((item = fQueue.poll()) != null)
		{
			try
			{
				fMailServerManager.getDefaultSMTPMailServer().send(((SingleMailQueueItem) item).getEmail());
			}
			catch (Exception e)
			{
				LOG.error("Mail [" + item.getSubject() + "] not sent: " + e, e);
				fErrorQueue.add(item);
			}
		}
	}
}
