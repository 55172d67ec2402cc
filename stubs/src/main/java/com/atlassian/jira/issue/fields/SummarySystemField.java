/* Host stand-in (stubs/): Jira's SummarySystemField; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

public interface SummarySystemField
{
	/** The most characters an issue summary may hold. */
	Long MAX_LEN = 255L;
}
