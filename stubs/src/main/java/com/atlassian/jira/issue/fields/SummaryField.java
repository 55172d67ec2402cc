/* Host stand-in (stubs/): Jira's SummaryField; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

public interface SummaryField
{
}
