/* Host stand-in (stubs/): Jira's WorkflowManager; only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import java.util.Collection;
import java.util.Map;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.scheme.Scheme;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.atlassian.jira.issue.Issue;

public interface WorkflowManager
{

	JiraWorkflow getWorkflow(String name);

	Collection<JiraWorkflow> getWorkflows();

	Collection<JiraWorkflow> getActiveWorkflows();

	JiraWorkflow getDefaultWorkflow();

	JiraWorkflow getWorkflowFromScheme(AssignableWorkflowScheme scheme, String issueTypeId);

	Iterable<JiraWorkflow> getWorkflowsFromScheme(Scheme workflowScheme);

	Map<ActionDescriptor, Collection<FunctionDescriptor>> getPostFunctionsForWorkflow(JiraWorkflow workflow);

	void saveWorkflowWithoutAudit(JiraWorkflow workflow);

	void migrateIssueToWorkflow(MutableIssue issue, JiraWorkflow workflow, Status status) throws WorkflowException;

	JiraWorkflow getWorkflow(Issue issue);

	JiraWorkflow getWorkflow(Long projectId, String issueTypeId);
}
