/* Host stand-in (stubs/): Jira's Page; only the members this plug-in calls. */
package com.atlassian.jira.util;

public interface Page<T>
{
}
