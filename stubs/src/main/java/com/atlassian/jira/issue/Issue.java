/* Host stand-in (stubs/): Jira's Issue; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

public interface Issue extends IssueContext
{
	Long getId();

	String getKey();

	Project getProjectObject();

	Long getProjectId();

	IssueType getIssueType();

	String getIssueTypeId();

	String getSummary();

	String getDescription();

	String getEnvironment();

	ApplicationUser getAssignee();

	ApplicationUser getAssigneeUser();

	ApplicationUser getReporter();

	ApplicationUser getReporterUser();

	ApplicationUser getCreator();

	Collection<ProjectComponent> getComponents();

	Collection<Version> getAffectedVersions();

	Collection<Version> getFixVersions();

	Collection<Attachment> getAttachments();

	Object getCustomFieldValue(CustomField customField);

	Timestamp getCreated();

	Timestamp getResolutionDate();

	Resolution getResolution();

	Status getStatus();

	String getStatusId();

	Priority getPriority();

	Set<Label> getLabels();

	Long getSecurityLevelId();

	Long getWatches();

	boolean isCreated();

	boolean isArchived();

	IssueRenderContext getIssueRenderContext();

	GenericValue getGenericValue();
}
