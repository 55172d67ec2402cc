/* Host stand-in (stubs/): Jira's Label; only the members this plug-in calls. */
package com.atlassian.jira.issue.label;

public interface Label
{
	String getLabel();
}
