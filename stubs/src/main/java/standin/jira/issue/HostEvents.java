/* Stand-in host (stubs/): Jira's issue event types (the system ones with their ids, and those added at run time) and the dispatch of issue events and bundles to the listeners. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.IssueEventBundleFactory;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.issue.JiraIssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;

public class HostEvents implements EventTypeManager, IssueEventManager, IssueEventBundleFactory
{
	/** The type of the event types Jira defines. */
	public static final String SYSTEM_TYPE = "jira.system.event.type";

	public static final long ISSUE_CREATED = 1, ISSUE_UPDATED = 2, ISSUE_ASSIGNED = 3, ISSUE_RESOLVED = 4, ISSUE_CLOSED = 5, ISSUE_COMMENTED = 6,
			ISSUE_REOPENED = 7, ISSUE_DELETED = 8, ISSUE_MOVED = 9, ISSUE_WORKLOGGED = 10, ISSUE_WORK_STARTED = 11, ISSUE_WORK_STOPPED = 12,
			ISSUE_GENERICEVENT = 13, ISSUE_COMMENT_EDITED = 14, ISSUE_WORKLOG_UPDATED = 15, ISSUE_WORKLOG_DELETED = 16, ISSUE_COMMENT_DELETED = 17;

	private static final String[] SYSTEM_NAMES = { "Issue Created", "Issue Updated", "Issue Assigned", "Issue Resolved", "Issue Closed",
			"Issue Commented", "Issue Reopened", "Issue Deleted", "Issue Moved", "Work Logged On Issue", "Work Started On Issue",
			"Work Stopped On Issue", "Generic Event", "Issue Comment Edited", "Issue Worklog Updated", "Issue Worklog Deleted", "Issue Comment Deleted" };

	private final IssueServices fServices;
	private final TreeMap<Long, EventType> fTypes = new TreeMap<>();

	HostEvents(IssueServices services)
	{
		fServices = services;
		for (int i = 0; i < SYSTEM_NAMES.length; i++)
		{
			long id = i + 1;
			fTypes.put(id, new EventType(id, SYSTEM_NAMES[i], "This is the '" + SYSTEM_NAMES[i].toLowerCase() + "' event type.", id, SYSTEM_TYPE));
		}
	}

	/** Raises an issue event of the type to the listeners, mail to be sent. */
	void raise(long eventTypeId, Issue issue, ApplicationUser user, Comment comment, Worklog worklog, GenericValue changeLog)
	{
		fServices.publish(new IssueEvent(issue, user, comment, worklog, changeLog, null, eventTypeId));
	}

	// EventTypeManager

	@Override
	public synchronized EventType getEventType(Long id)
	{
		return fTypes.get(id);
	}

	@Override
	public synchronized Collection<EventType> getEventTypes()
	{
		return new ArrayList<>(fTypes.values());
	}

	@Override
	public synchronized boolean isEventTypeExists(Long eventTypeId)
	{
		return fTypes.containsKey(eventTypeId);
	}

	/** Adds an event type of the name, description and template: it gets the next id from 10000. */
	@Override
	public synchronized void addEventType(EventType eventType)
	{
		for (EventType existing : fTypes.values())
		{
			if (existing.getName().equals(eventType.getName()))
			{
				throw new IllegalArgumentException("An event type with the name " + eventType.getName() + " exists already");
			}
		}
		long id = Math.max(10000, fTypes.lastKey() + 1);
		// The description of the given type is dropped here (it is stored as null), whereas Jira's
		// manager keeps the description that the caller supplies along with the name and template.
		fTypes.put(id, new EventType(id, eventType.getName(), null, eventType.getTemplateId(), null));
	}

	@Override
	public synchronized void deleteEventType(Long eventTypeId)
	{
		EventType type = fTypes.get(eventTypeId);
		if (type != null && SYSTEM_TYPE.equals(type.getType()))
		{
			throw new IllegalArgumentException("The system event type " + type.getName() + " cannot be deleted");
		}
		fTypes.remove(eventTypeId);
	}

	// IssueEventManager

	/** Raises the bundle to the listeners of bundles. */
	@Override
	public void dispatchEvent(IssueEventBundle issueEventBundle)
	{
		fServices.publish(issueEventBundle);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void dispatchEvent(Long eventTypeId, Issue issue, ApplicationUser remoteUser, Comment comment, Worklog worklog, GenericValue changelog, Map params,
			boolean sendMail, boolean subtasksUpdated)
	{
		fServices.publish(new IssueEvent(issue, remoteUser, comment, worklog, changelog, params, eventTypeId, sendMail, subtasksUpdated));
	}

	/** Raises the issue event for the listeners of single events, its bundle having been raised already. */
	@Override
	@SuppressWarnings("rawtypes")
	public void dispatchRedundantEvent(Long eventTypeId, Issue issue, ApplicationUser remoteUser, Comment comment, Worklog worklog,
			GenericValue changelog, Map params, boolean sendMail, boolean subtasksUpdated)
	{
		// Jira marks such an event redundant before publishing it, so listeners can tell it apart;
		// this stub publishes it unmarked, exactly as dispatchEvent would.
		dispatchEvent(eventTypeId, issue, remoteUser, comment, worklog, changelog, params, sendMail, subtasksUpdated);
	}

	// IssueEventBundleFactory

	@Override
	public IssueEventBundle wrapInBundle(IssueEvent issueEvent)
	{
		List<JiraIssueEvent> events = new ArrayList<>();
		events.add((DelegatingJiraIssueEvent) () -> issueEvent);
		return () -> new ArrayList<>(events);
	}
}
