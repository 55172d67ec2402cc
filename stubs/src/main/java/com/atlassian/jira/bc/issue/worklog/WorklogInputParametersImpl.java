/* Host stand-in (stubs/): Jira's WorklogInputParametersImpl; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import java.util.Date;

import com.atlassian.jira.bc.issue.visibility.Visibility;
import com.atlassian.jira.issue.Issue;

/** The values of a worklog to create, gathered by its builder. */
public class WorklogInputParametersImpl implements WorklogInputParameters, WorklogNewEstimateInputParameters
{
	private final Issue issue;
	private final String timeSpent;
	private final Date startDate;
	private final String comment;
	private final Visibility visibility;
	private final String newEstimate;

	private WorklogInputParametersImpl(Builder builder)
	{
		this.issue = builder.issue;
		this.timeSpent = builder.timeSpent;
		this.startDate = builder.startDate;
		this.comment = builder.comment;
		this.visibility = builder.visibility;
		this.newEstimate = builder.newEstimate;
	}

	public static Builder issue(Issue issue)
	{
		return new Builder(issue);
	}

	public Issue getIssue()
	{
		return issue;
	}

	public String getTimeSpent()
	{
		return timeSpent;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public String getComment()
	{
		return comment;
	}

	public Visibility getVisibility()
	{
		return visibility;
	}

	public String getNewEstimate()
	{
		return newEstimate;
	}

	public static class Builder
	{
		private final Issue issue;
		private String timeSpent;
		private Date startDate;
		private String comment;
		private Visibility visibility;
		private String newEstimate;

		private Builder(Issue issue)
		{
			this.issue = issue;
		}

		public Builder timeSpent(String timeSpent)
		{
			this.timeSpent = timeSpent;
			return this;
		}

		public Builder startDate(Date startDate)
		{
			this.startDate = startDate;
			return this;
		}

		public Builder comment(String comment)
		{
			this.comment = comment;
			return this;
		}

		public Builder visibility(Visibility visibility)
		{
			this.visibility = visibility;
			return this;
		}

		public Builder newEstimate(String newEstimate)
		{
			this.newEstimate = newEstimate;
			return this;
		}

		public WorklogInputParameters build()
		{
			return new WorklogInputParametersImpl(this);
		}

		public WorklogNewEstimateInputParameters buildNewEstimate()
		{
			return new WorklogInputParametersImpl(this);
		}
	}
}
