/* Stand-in host (stubs/): Jira's work logs on issues, in memory, with the issue's time spent and remaining estimate kept up to date, and its time tracking settings (8 hours a day, 5 days a week). */
package standin.jira.issue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;

public class HostWorklogs implements WorklogService, TimeTrackingConfiguration
{
	private final IssueServices fServices;
	private final Map<Long, HostWorklog> fWorklogs = new ConcurrentHashMap<>();
	private final AtomicLong fNextId = new AtomicLong(10000);

	HostWorklogs(IssueServices services)
	{
		fServices = services;
	}

	/** Work logged on an issue. */
	static final class HostWorklog implements Worklog
	{
		private Long fId;
		private final Long fIssueId;
		private final String fAuthorKey;
		private final String fComment;
		private final Long fTimeSpent;
		private final Date fStartDate;
		private final Timestamp fCreated = new Timestamp(System.currentTimeMillis());

		HostWorklog(Long issueId, String authorKey, String comment, Long timeSpent, Date startDate)
		{
			fIssueId = issueId;
			fAuthorKey = authorKey;
			fComment = comment;
			fTimeSpent = timeSpent;
			fStartDate = startDate;
		}

		public Long getId()
		{
			return fId;
		}

		@Override
		public String getComment()
		{
			return fComment;
		}

		public Long getTimeSpent()
		{
			return fTimeSpent;
		}

		public Date getStartDate()
		{
			return fStartDate;
		}

		public Date getCreated()
		{
			return fCreated;
		}

		public String getAuthorKey()
		{
			return fAuthorKey;
		}
	}

	/** A checked worklog to create, with the remaining estimate to set when one is given. */
	static final class Checked implements WorklogService.WorklogNewEstimateResult
	{
		private final HostWorklog fWorklog;
		private final Long fNewEstimate;

		Checked(HostWorklog worklog, Long newEstimate)
		{
			fWorklog = worklog;
			fNewEstimate = newEstimate;
		}

		@Override
		public Worklog getWorklog()
		{
			return fWorklog;
		}
	}

	private Long parse(String duration)
	{
		try
		{
			return new JiraDurationUtils(null, null, this, null, null).parseDuration(duration, Locale.ENGLISH);
		}
		catch (InvalidDurationException e)
		{
			return null;
		}
	}

	private static ApplicationUser user(JiraServiceContext context)
	{
		return context instanceof JiraServiceContextImpl ? ((JiraServiceContextImpl) context).getLoggedInApplicationUser() : null;
	}

	/**
	 * No permission or time tracking check is made here, unlike Jira's worklog service, which adds
	 * an error when the user may not log work on the issue.
	 */
	private Checked check(JiraServiceContext context, WorklogInputParametersImpl params, boolean newEstimate)
	{
		Issue issue = params.getIssue() != null ? fServices.getIssueManager().getHostIssue(params.getIssue().getId()) : null;
		if (issue == null)
		{
			context.getErrorCollection().addErrorMessage("The issue of the worklog does not exist.");
			return null;
		}
		Long spent = params.getTimeSpent() != null ? parse(params.getTimeSpent()) : null;
		if (spent == null || spent <= 0)
		{
			context.getErrorCollection().addError("timeLogged", "Invalid time duration entered.");
		}
		Long estimate = null;
		if (newEstimate)
		{
			estimate = params.getNewEstimate() != null ? parse(params.getNewEstimate()) : null;
			if (estimate == null)
			{
				context.getErrorCollection().addError("newEstimate", "Invalid new estimate entered.");
			}
		}
		if (context.getErrorCollection().hasAnyErrors())
		{
			return null;
		}
		ApplicationUser author = user(context);
		return new Checked(new HostWorklog(issue.getId(), author != null ? author.getKey() : null, params.getComment(), spent,
				params.getStartDate() != null ? params.getStartDate() : new Date()), estimate);
	}

	@Override
	public WorklogResult validateCreate(JiraServiceContext jiraServiceContext, WorklogInputParameters params)
	{
		return check(jiraServiceContext, (WorklogInputParametersImpl) params, false);
	}

	@Override
	public com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult validateCreateWithNewEstimate(JiraServiceContext jiraServiceContext,
			WorklogNewEstimateInputParameters params)
	{
		return check(jiraServiceContext, (WorklogInputParametersImpl) params, true);
	}

	/** Stores the worklog, adds its time to the issue's time spent, sets the remaining estimate as the mode says, and raises work logged. */
	private Worklog create(JiraServiceContext context, WorklogResult result, String mode, boolean dispatchEvent)
	{
		Checked checked = (Checked) result;
		HostWorklog worklog = checked.fWorklog;
		HostIssue issue = fServices.getIssueManager().getHostIssue(worklog.fIssueId);
		worklog.fId = fNextId.getAndIncrement();
		fWorklogs.put(worklog.fId, worklog);
		issue.setTimeSpent((issue.getTimeSpent() != null ? issue.getTimeSpent() : 0) + worklog.fTimeSpent);
		if ("new".equals(mode))
		{
			issue.setEstimate(checked.fNewEstimate);
		}
		else if ("auto".equals(mode) && issue.getEstimate() != null)
		{
			issue.setEstimate(Math.max(0, issue.getEstimate() - worklog.fTimeSpent));
		}
		issue.store();
		if (dispatchEvent)
		{
			fServices.getEvents().raise(HostEvents.ISSUE_WORKLOGGED, issue.copy(), user(context), null, worklog, null);
		}
		return worklog;
	}

	@Override
	public Worklog createAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult, boolean dispatchEvent)
	{
		return create(jiraServiceContext, worklogResult, "retain", dispatchEvent);
	}

	@Override
	public Worklog createWithNewRemainingEstimate(JiraServiceContext jiraServiceContext,
			com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult worklogNewEstimate, boolean dispatchEvent)
	{
		return create(jiraServiceContext, worklogNewEstimate, "new", dispatchEvent);
	}

	@Override
	public Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult, boolean dispatchEvent)
	{
		return create(jiraServiceContext, worklogResult, "auto", dispatchEvent);
	}

	@Override
	public List<Worklog> getByIssueVisibleToUser(JiraServiceContext jiraServiceContext, Issue issue)
	{
		// Every worklog of the issue is returned, ordered by id, whoever asks, where Jira leaves
		// out those whose group or role visibility the user does not meet.
		List<HostWorklog> found = new ArrayList<>();
		for (HostWorklog worklog : fWorklogs.values())
		{
			if (worklog.fIssueId.equals(issue.getId()))
			{
				found.add(worklog);
			}
		}
		found.sort((a, b) -> a.fId.compareTo(b.fId));
		return new ArrayList<>(found);
	}

	@Override
	public boolean hasPermissionToCreate(JiraServiceContext jiraServiceContext, Issue issue, boolean isEditableCheckRequired)
	{
		// The user and isEditableCheckRequired are ignored in this stub, so any stored issue
		// allows a worklog, where Jira checks the permission to work on the issue and, when asked,
		// that the issue is editable.
		return issue != null && fServices.getIssueManager().getHostIssue(issue.getId()) != null;
	}

	@Override
	public Worklog getById(JiraServiceContext jiraServiceContext, Long id)
	{
		return id != null ? fWorklogs.get(id) : null;
	}

	@Override
	public boolean hasPermissionToDelete(JiraServiceContext jiraServiceContext, Worklog worklog)
	{
		// The user is ignored in this stub, so any stored worklog may be deleted or updated, where
		// Jira checks the user's permission to delete or edit its own or all worklogs.
		return worklog instanceof HostWorklog && fWorklogs.containsKey(((HostWorklog) worklog).fId);
	}

	@Override
	public boolean hasPermissionToUpdate(JiraServiceContext jiraServiceContext, Worklog worklog)
	{
		return hasPermissionToDelete(jiraServiceContext, worklog);
	}

	@Override
	public boolean isTimeTrackingEnabled()
	{
		// Always true in this stub, where Jira reads from its settings whether time tracking is
		// turned on.
		return true;
	}

	@Override
	public boolean hasPermissionToCreate(JiraServiceContext jiraServiceContext, Issue issue)
	{
		return hasPermissionToCreate(jiraServiceContext, issue, true);
	}

	// the legacy forms, which only the older engine calls

	@Override
	public Worklog validateCreate(JiraServiceContext jiraServiceContext, Issue issue, String timeSpent, Date startDate, String comment, String groupLevel,
			String roleLevelId)
	{
		// Each of these forms throws in this stub, where Jira's worklog service carries the call
		// out.
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public WorklogNewEstimateResult validateCreateWithNewEstimate(JiraServiceContext jiraServiceContext, Issue issue, String timeSpent, Date startDate,
			String comment, String groupLevel, String roleLevelId, String newEstimate)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public Worklog createAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public Worklog validateDelete(JiraServiceContext jiraServiceContext, Long worklogId)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public WorklogNewEstimateResult validateDeleteWithNewEstimate(JiraServiceContext jiraServiceContext, Long worklogId, String newEstimate)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public void deleteAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public void deleteAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public void deleteWithNewRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogNewEstimateResult worklogNewEstimate, boolean dispatchEvent)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public Worklog validateUpdate(JiraServiceContext jiraServiceContext, Long worklogId, String timeSpent, Date startDate, String comment,
			String groupLevel, String roleLevelId)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public WorklogNewEstimateResult validateUpdateWithNewEstimate(JiraServiceContext jiraServiceContext, Long worklogId, String timeSpent,
			Date startDate, String comment, String groupLevel, String roleLevelId, String newEstimate)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public Worklog updateAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public Worklog updateAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	@Override
	public Worklog updateWithNewRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogNewEstimateResult worklogNewEstimate, boolean dispatchEvent)
	{
		throw new UnsupportedOperationException("The legacy worklog forms are not stood in");
	}

	// TimeTrackingConfiguration

	@Override
	public BigDecimal getHoursPerDay()
	{
		// Fixed in this stub, as are the days per week below, where Jira reads both from its time
		// tracking settings, whose defaults are 8 and 5.
		return BigDecimal.valueOf(8);
	}

	@Override
	public BigDecimal getDaysPerWeek()
	{
		return BigDecimal.valueOf(5);
	}
}
