/* Host stand-in (stubs/): Jira's MessageErrorHandler; only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

public interface MessageErrorHandler
{
}
