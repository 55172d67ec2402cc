/* Host stand-in (stubs/): Jira's WorkflowSchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

public interface WorkflowSchemeManager
{
	Scheme getSchemeFor(Project project);

	AssignableWorkflowScheme getWorkflowSchemeObj(Project project);

	String getWorkflowName(Project project, String issueTypeId);
}
