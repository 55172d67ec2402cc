/* Host stand-in (stubs/): Jira's ReadOnlyCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

public interface ReadOnlyCFType
{
}
