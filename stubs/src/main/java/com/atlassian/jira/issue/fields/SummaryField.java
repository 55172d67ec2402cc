/* Host stand-in (stubs/): Jira's SummaryField; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

public interface SummaryField
{
	/** The longest summary an issue may have. */
	int MAX_LEN = 255;
}
