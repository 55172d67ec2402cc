/* Host stand-in (stubs/): Jira's IssueType; only the members this plug-in calls. */
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

public interface IssueType extends IssueConstant
{

	String getId();

	String getName();

	String getCompleteIconUrl();

	String getNameTranslation();

	String getIconUrl();

	boolean isSubTask();
}
