/* Host stand-in (stubs/): Jira's SearchResults; only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

public interface SearchResults<T>
{
}
