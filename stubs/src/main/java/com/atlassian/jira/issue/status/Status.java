/* Host stand-in (stubs/): Jira's Status; only the members this plug-in calls. */
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;

public interface Status extends IssueConstant
{

	String getId();

	String getName();
}
