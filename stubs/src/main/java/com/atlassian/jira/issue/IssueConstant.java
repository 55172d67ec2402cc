/* Host stand-in (stubs/): Jira's IssueConstant; only the members this plug-in calls. */
package com.atlassian.jira.issue;

public interface IssueConstant
{

	String getId();

	String getName();
}
