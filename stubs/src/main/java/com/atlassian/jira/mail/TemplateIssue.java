/* Host stand-in (stubs/): Jira's TemplateIssue, an issue as mail templates see it; only the members this plug-in calls. */
package com.atlassian.jira.mail;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import org.ofbiz.core.entity.GenericValue;

/**
 * Wraps an issue for templates. Every member reads through to the wrapped issue; the rendering
 * helpers are taken as the host takes them and not needed here. Any member added to Issue must be
 * added here too.
 */
public class TemplateIssue implements Issue
{
	private final Issue issue;

	public TemplateIssue(Issue issue, FieldLayoutManager fieldLayoutManager, RendererManager rendererManager,
			CustomFieldManager customFieldManager, JiraDurationUtils jiraDurationUtils,
			AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory)
	{
		// The rendering and time tracking helpers are ignored; Jira's TemplateIssue uses them for
		// its rendered text and time tracking members, which this stub does not have.
		this.issue = issue;
	}

	public Long getId()
	{
		return issue.getId();
	}

	public String getKey()
	{
		return issue.getKey();
	}

	public Project getProjectObject()
	{
		return issue.getProjectObject();
	}

	public Long getProjectId()
	{
		return issue.getProjectId();
	}

	public IssueType getIssueType()
	{
		return issue.getIssueType();
	}

	public String getIssueTypeId()
	{
		return issue.getIssueTypeId();
	}

	public String getSummary()
	{
		return issue.getSummary();
	}

	public String getDescription()
	{
		return issue.getDescription();
	}

	public String getEnvironment()
	{
		return issue.getEnvironment();
	}

	public ApplicationUser getAssignee()
	{
		return issue.getAssignee();
	}

	public ApplicationUser getAssigneeUser()
	{
		return issue.getAssigneeUser();
	}

	public ApplicationUser getReporter()
	{
		return issue.getReporter();
	}

	public ApplicationUser getReporterUser()
	{
		return issue.getReporterUser();
	}

	public ApplicationUser getCreator()
	{
		return issue.getCreator();
	}

	public Collection<ProjectComponent> getComponents()
	{
		return issue.getComponents();
	}

	public Collection<Version> getAffectedVersions()
	{
		return issue.getAffectedVersions();
	}

	public Collection<Version> getFixVersions()
	{
		return issue.getFixVersions();
	}

	public Collection<Attachment> getAttachments()
	{
		return issue.getAttachments();
	}

	public Object getCustomFieldValue(CustomField customField)
	{
		return issue.getCustomFieldValue(customField);
	}

	public Timestamp getCreated()
	{
		return issue.getCreated();
	}

	public Timestamp getResolutionDate()
	{
		return issue.getResolutionDate();
	}

	public Resolution getResolution()
	{
		return issue.getResolution();
	}

	public Status getStatus()
	{
		return issue.getStatus();
	}

	public String getStatusId()
	{
		return issue.getStatusId();
	}

	public Priority getPriority()
	{
		return issue.getPriority();
	}

	public Set<Label> getLabels()
	{
		return issue.getLabels();
	}

	public Long getSecurityLevelId()
	{
		return issue.getSecurityLevelId();
	}

	public Long getWatches()
	{
		return issue.getWatches();
	}

	public boolean isCreated()
	{
		return issue.isCreated();
	}

	public boolean isArchived()
	{
		return issue.isArchived();
	}

	public IssueRenderContext getIssueRenderContext()
	{
		return issue.getIssueRenderContext();
	}

	public GenericValue getGenericValue()
	{
		return issue.getGenericValue();
	}
}
