/* Host stand-in (stubs/): Jira's MessageHandlerContext; only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

public interface MessageHandlerContext
{
	boolean isRealRun();
}
