/* Host stand-in (stubs/): Jira's PathUtils; only the members this plug-in calls. */
package com.atlassian.jira.util;

public interface PathUtils
{
}
