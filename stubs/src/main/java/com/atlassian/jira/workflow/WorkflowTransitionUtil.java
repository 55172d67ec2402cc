/* Host stand-in (stubs/): Jira's WorkflowTransitionUtil; only the members this plug-in calls. */
package com.atlassian.jira.workflow;

public interface WorkflowTransitionUtil
{
}
