/* Host stand-in (stubs/): Jira's DateCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

public interface DateCFType
{
}
