/* Host stand-in (stubs/): Jira's CustomField; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import java.util.List;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

public interface CustomField
{
	String getId();

	Long getIdAsLong();

	String getName();

	String getNameKey();

	String getFieldName();

	String getUntranslatedName();

	CustomFieldType getCustomFieldType();

	CustomFieldSearcher getCustomFieldSearcher();

	Object getValue(Issue issue);

	String getValueFromIssue(Issue issue);

	boolean hasValue(Issue issue);

	boolean isAllProjects();

	List<Project> getAssociatedProjectObjects();

	List<FieldConfigScheme> getConfigurationSchemes();

	FieldConfig getRelevantConfig(IssueContext issueContext);

	Options getOptions(String key, FieldConfig config, JiraContextNode jiraContextNode);

	Options getOptions(String key, JiraContextNode jiraContextNode);
}
