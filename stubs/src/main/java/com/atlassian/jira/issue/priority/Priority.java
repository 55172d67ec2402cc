/* Host stand-in (stubs/): Jira's Priority; only the members this plug-in calls. */
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

public interface Priority extends IssueConstant
{

	String getId();

	String getName();

	String getCompleteIconUrl();

	String getIconUrl();

	String getStatusColor();

	Long getSequence();
}
