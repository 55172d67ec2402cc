/* Host stand-in (stubs/): Jira's JqlStringSupport; only the members this plug-in calls. */
package com.atlassian.jira.jql.util;

public interface JqlStringSupport
{
}
