/* Host stand-in (stubs/): Jira's CascadingSelectCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

public interface CascadingSelectCFType
{
}
