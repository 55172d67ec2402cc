/* Stand-in host (stubs/): Jira's store of issues, in memory: keys TEST-1, TEST-2..., copies handed out, sub-task links, the issue updater that stores a change and raises its event; there is no search index to update. */
package standin.jira.issue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.user.ApplicationUser;

public class HostIssueManager implements IssueManager, IssueFactory, SubTaskManager, IssueIndexingService, IssueUpdater, TemplateIssueFactory
{
	private final IssueServices fServices;
	private final Map<Long, HostIssue> fIssues = new ConcurrentHashMap<>();
	private final AtomicLong fNextId = new AtomicLong(10000);
	private final Map<Long, AtomicLong> fIssueCounters = new ConcurrentHashMap<>();

	HostIssueManager(IssueServices services)
	{
		fServices = services;
	}

	/** Stores a new issue: it gets its id, its key in its project and its creation time. */
	HostIssue create(HostIssue issue)
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		issue.setId(fNextId.getAndIncrement());
		issue.setKey(issue.getProjectObject().getKey() + "-" + fIssueCounters.computeIfAbsent(issue.getProjectId(), id -> new AtomicLong()).incrementAndGet());
		issue.setCreated(now);
		issue.setUpdated(now);
		fIssues.put(issue.getId(), issue.copy());
		return issue;
	}

	/** Writes the issue's fields over the stored ones and marks it updated now. */
	void store(HostIssue issue)
	{
		if (issue.getId() == null || !fIssues.containsKey(issue.getId()))
		{
			throw new IllegalStateException("The issue is not created: " + issue);
		}
		issue.setUpdated(new Timestamp(System.currentTimeMillis()));
		fIssues.put(issue.getId(), issue.copy());
	}

	/** Every stored issue, as copies. */
	List<HostIssue> getAllIssues()
	{
		List<HostIssue> ret = new ArrayList<>();
		for (HostIssue issue : fIssues.values())
		{
			ret.add(issue.copy());
		}
		ret.sort((a, b) -> a.getId().compareTo(b.getId()));
		return ret;
	}

	/** The stored copy of an issue, or null. */
	HostIssue getHostIssue(Long id)
	{
		HostIssue stored = id != null ? fIssues.get(id) : null;
		return stored != null ? stored.copy() : null;
	}

	// IssueManager

	@Override
	public MutableIssue getIssueObject(Long id)
	{
		return getHostIssue(id);
	}

	@Override
	public MutableIssue getIssueByCurrentKey(String key)
	{
		return getIssueObject(key);
	}

	@Override
	public MutableIssue getIssueByKeyIgnoreCase(String key)
	{
		for (HostIssue issue : fIssues.values())
		{
			if (issue.getKey().equalsIgnoreCase(key))
			{
				return issue.copy();
			}
		}
		return null;
	}

	@Override
	public MutableIssue getIssueObject(String key)
	{
		for (HostIssue issue : fIssues.values())
		{
			if (issue.getKey().equals(key))
			{
				return issue.copy();
			}
		}
		return null;
	}

	@Override
	public Collection<Long> getIssueIdsForProject(Long projectId)
	{
		List<Long> ret = new ArrayList<>();
		for (HostIssue issue : getAllIssues())
		{
			if (issue.getProjectId().equals(projectId))
			{
				ret.add(issue.getId());
			}
		}
		return ret;
	}

	@Override
	public long getIssueCountForProject(Long projectId)
	{
		return getIssueIdsForProject(projectId).size();
	}

	// IssueFactory

	@Override
	public MutableIssue getIssue()
	{
		return new HostIssue(fServices);
	}

	/** The issue as the row holds it: the state it was taken in, else the stored issue of its id. */
	@Override
	public MutableIssue getIssue(GenericValue issueGV)
	{
		if (issueGV instanceof HostIssue.Snapshot)
		{
			return ((HostIssue.Snapshot) issueGV).getIssue();
		}
		return issueGV != null ? getIssueObject(issueGV.getLong("id")) : null;
	}

	// SubTaskManager

	/** Makes the issue a sub-task of the parent: its parent is set and the two are joined by a sub-task link. */
	@Override
	public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser remoteUser) throws CreateException
	{
		HostIssue subTask = getHostIssue(subTaskIssue.getId());
		if (subTask == null || parentIssue == null || getHostIssue(parentIssue.getId()) == null)
		{
			throw new CreateException("Both the parent and the sub-task must be stored issues");
		}
		subTask.setParentId(parentIssue.getId());
		store(subTask);
		fServices.getLinks().createIssueLink(parentIssue.getId(), subTask.getId(), HostIssueLinks.SUBTASK_LINK_TYPE_ID, null, remoteUser);
	}

	/** The sub-tasks of the issue. */
	List<HostIssue> getSubTasks(Long parentId)
	{
		List<HostIssue> ret = new ArrayList<>();
		for (HostIssue issue : getAllIssues())
		{
			if (parentId.equals(issue.getParentId()))
			{
				ret.add(issue);
			}
		}
		return ret;
	}

	// IssueIndexingService

	/** The stand-in searches its issues directly: there is no index to update. */
	@Override
	public void reIndex(Issue issue)
	{
	}

	// IssueUpdater

	/**
	 * Marks the changed issue updated (its fields are stored already: the services and store() keep the store current, so a
	 * row taken earlier does not overwrite later changes), and raises the bean's event when it asks for one: its change log holds the bean's change items, or
	 * (generateChangeItems) those worked out from the original issue.
	 */
	@Override
	public void doUpdate(IssueUpdateBean bean, boolean generateChangeItems)
	{
		HostIssue changed = bean.getChangedIssue() != null ? getHostIssue(bean.getChangedIssue().getId()) : null;
		if (changed == null)
		{
			throw new IllegalStateException("The bean holds no stored issue");
		}
		store(changed);
		List<ChangeItemBean> items = new ArrayList<>();
		if (bean.getChangeItems() != null)
		{
			items.addAll(bean.getChangeItems());
		}
		if (items.isEmpty() && generateChangeItems && bean.getOriginalIssue() instanceof HostIssue)
		{
			items.addAll(ChangeItems.between((HostIssue) bean.getOriginalIssue(), changed));
		}
		if (bean.isDispatchEvent())
		{
			fServices.publish(new IssueEvent(getHostIssue(changed.getId()), bean.getApplicationUser(), bean.getComment(), bean.getWorklog(),
					ChangeItems.changeLog(changed, bean.getApplicationUser(), items), bean.getParams(), bean.getEventTypeId(), bean.isSendMail(),
					bean.isSubtasksUpdated()));
		}
	}

	// TemplateIssueFactory

	@Override
	public TemplateIssue getTemplateIssue(Issue issue)
	{
		return new TemplateIssue(issue, fServices.getFieldScreens(), fServices.getRenderers(), fServices.getCustomFields(), null, null);
	}
}
