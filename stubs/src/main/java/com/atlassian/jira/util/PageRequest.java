/* Host stand-in (stubs/): Jira's PageRequest; only the members this plug-in calls. */
package com.atlassian.jira.util;

public interface PageRequest
{
}
