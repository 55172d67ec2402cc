/* Host stand-in (stubs/): Jira's SearchProvider; only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

public interface SearchProvider
{
}
