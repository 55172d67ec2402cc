/* Host stand-in (stubs/): Jira's WorkflowTransitionUtilImpl; only the members this plug-in calls. */
package com.atlassian.jira.workflow;

public interface WorkflowTransitionUtilImpl
{
}
