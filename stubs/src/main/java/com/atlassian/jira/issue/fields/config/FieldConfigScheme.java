/* Host stand-in (stubs/): Jira's FieldConfigScheme; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.config;

import java.util.List;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.project.Project;

public interface FieldConfigScheme
{
	List<Project> getAssociatedProjectObjects();

	List<JiraContextNode> getContexts();
}
