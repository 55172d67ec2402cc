/* Host stand-in (stubs/): Jira's DateTimeFormatterFactory; only the members this plug-in calls. */
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory
{
	DateTimeFormatter formatter();
}
