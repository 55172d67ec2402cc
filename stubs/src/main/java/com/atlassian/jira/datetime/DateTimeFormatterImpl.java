/* Host stand-in (stubs/): Jira's DateTimeFormatterImpl; only the members this plug-in calls. */
package com.atlassian.jira.datetime;

public interface DateTimeFormatterImpl
{
}
