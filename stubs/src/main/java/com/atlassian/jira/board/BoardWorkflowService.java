/* Host stand-in (stubs/): Jira's BoardWorkflowService; only the members this plug-in calls. */
package com.atlassian.jira.board;

import java.util.Collection;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.JiraWorkflow;

public interface BoardWorkflowService
{

	Collection<JiraWorkflow> getJiraWorkflows(Project project, String issueTypeId);
}
