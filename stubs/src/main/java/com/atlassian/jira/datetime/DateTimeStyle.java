/* Host stand-in (stubs/): Jira's DateTimeStyle; only the members this plug-in calls. */
package com.atlassian.jira.datetime;

public enum DateTimeStyle
{
	/** The format of the date-time picker, e.g. "12/Mar/24 3:45 PM". */
	DATE_TIME_PICKER
}
