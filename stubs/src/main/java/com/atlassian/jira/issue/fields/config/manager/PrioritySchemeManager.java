/* Host stand-in (stubs/): Jira's PrioritySchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.config.manager;

import java.util.Collection;
import java.util.List;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.issue.context.JiraContextNode;

public interface PrioritySchemeManager
{

	FieldConfigScheme getScheme(Project project);

	FieldConfig getFieldConfigForDefaultMapping(FieldConfigScheme scheme);

	List<String> getOptions(FieldConfig fieldConfig);

	Collection<Priority> getPrioritiesFromIds(Collection<String> priorityIds);

	/** The id of the default priority in the context, or null. */
	String getDefaultOption(JiraContextNode context);

	Priority getPriority(String id);
}
