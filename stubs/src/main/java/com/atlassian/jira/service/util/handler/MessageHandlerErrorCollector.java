/* Host stand-in (stubs/): Jira's MessageHandlerErrorCollector; only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

public interface MessageHandlerErrorCollector
{
	void error(String message);

	void error(String message, Throwable throwable);
}
