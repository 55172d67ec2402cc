/* Host stand-in (stubs/): Jira's SearchResults; only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

import java.util.List;

public interface SearchResults<T>
{
	List<T> getResults();

	int getTotal();

	/** The legacy name of the issues found (getResults of an issue search). */
	List<com.atlassian.jira.issue.Issue> getIssues();
}
