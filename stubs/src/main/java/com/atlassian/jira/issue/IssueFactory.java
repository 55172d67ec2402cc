/* Host stand-in (stubs/): Jira's IssueFactory; only the members this plug-in calls. */
package com.atlassian.jira.issue;

public interface IssueFactory
{
	/**
	 * A new issue that is not stored yet, with no field set.
	 */
	MutableIssue getIssue();

	/**
	 * The issue that the stored row holds.
	 */
	MutableIssue getIssue(org.ofbiz.core.entity.GenericValue issueGV);
}
