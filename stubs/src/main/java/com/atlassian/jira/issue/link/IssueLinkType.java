/* Host stand-in (stubs/): Jira's IssueLinkType; only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

public interface IssueLinkType
{
	Long getId();

	String getName();

	String getInward();

	String getOutward();
}
