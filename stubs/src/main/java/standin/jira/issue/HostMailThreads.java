/* Stand-in host (stubs/): Jira's mail threading: the message ids of the mail that created or commented issues and of the notifications sent about them, held as NotificationInstance rows that the OfBiz delegator answers lookups on. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.mail.Email;

public class HostMailThreads implements MailThreadManager, OfBizDelegator
{
	private static final Logger LOG = Logger.getLogger(HostMailThreads.class);

	static final String NOTIFICATION_INSTANCE = "NotificationInstance";
	private static final Pattern BRACKETED_ID = Pattern.compile("<[^<>\\s]+>");

	private final IssueServices fServices;
	private final String fMailDomain;
	private final List<HostGenericValue> fRows = new CopyOnWriteArrayList<>();
	private final AtomicLong fNextId = new AtomicLong(10000);

	HostMailThreads(IssueServices services)
	{
		fServices = services;
		String from = services.getSettings().get("mail.from", "jira@localhost");
		fMailDomain = from.substring(from.indexOf('@') + 1);
	}

	private void store(String type, String messageId, String address, Long issueId)
	{
		fRows.add(new HostGenericValue(NOTIFICATION_INSTANCE).set("id", fNextId.getAndIncrement()).set("type", type).set("source", issueId)
				.set("emailaddress", address).set("messageid", messageId));
	}

	/** The id every notification about the issue replies to: made from the issue's id and creation time. */
	private String getThreadId(Issue issue)
	{
		String id = "<JIRA." + issue.getId() + "." + (issue.getCreated() != null ? issue.getCreated().getTime() : 0) + "@" + fMailDomain + ">";
		if (findByAnd(NOTIFICATION_INSTANCE, Map.of("messageid", id)).isEmpty())
		{
			store("THREAD", id, null, issue.getId());
		}
		return id;
	}

	// MailThreadManager

	/** The issue a mail replies to: through the ids of its In-Reply-To header, then of its References header from the last. */
	@Override
	public Issue getAssociatedIssueObject(Message message)
	{
		try
		{
			List<String> ids = new ArrayList<>(ids(message.getHeader("In-Reply-To")));
			List<String> references = ids(message.getHeader("References"));
			Collections.reverse(references);
			ids.addAll(references);
			for (String id : ids)
			{
				for (GenericValue row : findByAnd(NOTIFICATION_INSTANCE, Map.of("messageid", id)))
				{
					Issue issue = fServices.getIssueManager().getIssueObject(row.getLong("source"));
					if (issue != null)
					{
						return issue;
					}
				}
			}
		}
		catch (MessagingException e)
		{
			LOG.warn("Cannot read the threading headers of a mail: " + e, e);
		}
		return null;
	}

	private static List<String> ids(String[] headers)
	{
		List<String> ret = new ArrayList<>();
		for (String header : headers != null ? headers : new String[0])
		{
			Matcher id = BRACKETED_ID.matcher(header);
			while (id.find())
			{
				ret.add(id.group());
			}
		}
		return ret;
	}

	/** Gives the notification a Message-ID of its own (kept, so that replies to it thread) and makes it reply to the issue's thread. */
	@Override
	public void threadNotificationEmail(Email email, Issue issue)
	{
		String threadId = getThreadId(issue);
		String messageId = "<JIRA." + issue.getId() + "." + System.currentTimeMillis() + "." + fNextId.get() + "@" + fMailDomain + ">";
		store("NOTIFICATION", messageId, email.getTo(), issue.getId());
		email.getHeaders().put("Message-ID", messageId);
		email.getHeaders().put("In-Reply-To", threadId);
		email.getHeaders().put("References", threadId);
	}

	@Override
	public void storeIncomingMessageId(String messageId, String senderAddress, Issue issue, MailAction action)
	{
		store(action.name(), messageId, senderAddress, issue.getId());
	}

	@Override
	public int removeAssociatedEntries(Long issueId)
	{
		int ret = 0;
		for (HostGenericValue row : fRows)
		{
			if (issueId.equals(row.getLong("source")) && fRows.remove(row))
			{
				ret++;
			}
		}
		return ret;
	}

	// OfBizDelegator

	/** The rows of the entity whose fields hold the given values; the stand-in's store holds NotificationInstance rows. */
	@Override
	public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields)
	{
		List<GenericValue> ret = new ArrayList<>();
		for (HostGenericValue row : fRows)
		{
			if (row.getEntityName().equals(entityName) && row.matches(fields))
			{
				ret.add(row);
			}
		}
		return ret;
	}
}
