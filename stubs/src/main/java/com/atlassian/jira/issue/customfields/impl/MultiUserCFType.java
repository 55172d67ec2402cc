/* Host stand-in (stubs/): Jira's MultiUserCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

public interface MultiUserCFType
{
}
