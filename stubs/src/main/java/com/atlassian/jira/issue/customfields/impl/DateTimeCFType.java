/* Host stand-in (stubs/): Jira's DateTimeCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

public interface DateTimeCFType
{
}
