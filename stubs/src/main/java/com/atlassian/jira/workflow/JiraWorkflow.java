/* Host stand-in (stubs/): Jira's JiraWorkflow; only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import java.util.Collection;
import java.util.List;
import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

public interface JiraWorkflow
{

	String getName();

	Collection<ActionDescriptor> getAllActions();

	List<Status> getLinkedStatusObjects();

	Collection<ActionDescriptor> getActionsByName(String name);

	StepDescriptor getLinkedStep(Status status);

	boolean isGlobalAction(ActionDescriptor action);
}
