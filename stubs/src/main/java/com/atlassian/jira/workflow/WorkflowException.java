/* Host stand-in (stubs/): Jira's WorkflowException; only the members this plug-in calls. */
package com.atlassian.jira.workflow;

public class WorkflowException extends Exception
{
}
