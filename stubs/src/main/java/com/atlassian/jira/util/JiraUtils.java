/* Host stand-in (stubs/): Jira's JiraUtils; only the members this plug-in calls. */
package com.atlassian.jira.util;

public class JiraUtils
{
}
