/* Host stand-in (stubs/): Jira's SummarySystemField; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

public interface SummarySystemField
{
}
