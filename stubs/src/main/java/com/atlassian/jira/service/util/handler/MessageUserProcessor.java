/* Host stand-in (stubs/): Jira's MessageUserProcessor; only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

public interface MessageUserProcessor
{
}
