/* Host stand-in (stubs/): Jira's IssueIndexingService; only the members this plug-in calls. */
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

public interface IssueIndexingService
{

	void reIndex(Issue issue) throws IndexException;
}
