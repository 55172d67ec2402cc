/* Host stand-in (stubs/): Jira's IssueManager; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.util.Collection;

public interface IssueManager
{

	MutableIssue getIssueObject(Long id);

	MutableIssue getIssueByCurrentKey(String key);

	MutableIssue getIssueByKeyIgnoreCase(String key);

	MutableIssue getIssueObject(String key);

	Collection<Long> getIssueIdsForProject(Long projectId);

	long getIssueCountForProject(Long projectId);
}
