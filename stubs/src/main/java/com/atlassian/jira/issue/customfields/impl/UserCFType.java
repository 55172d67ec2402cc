/* Host stand-in (stubs/): Jira's UserCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

public interface UserCFType
{
}
