/* Host stand-in (stubs/): Jira's IssueUpdater; only the members this plug-in calls. */
package com.atlassian.jira.issue.util;

public interface IssueUpdater
{
	/**
	 * Stores the changed issue of the bean, with the change items given or (generateChangeItems) worked out, and
	 * sends its event when the bean asks for it.
	 */
	void doUpdate(IssueUpdateBean issueUpdateBean, boolean generateChangeItems);
}
