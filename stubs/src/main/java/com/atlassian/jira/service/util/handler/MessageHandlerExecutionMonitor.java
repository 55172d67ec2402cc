/* Host stand-in (stubs/): Jira's MessageHandlerExecutionMonitor; only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

public interface MessageHandlerExecutionMonitor
{
}
