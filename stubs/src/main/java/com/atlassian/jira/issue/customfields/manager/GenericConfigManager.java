/* Host stand-in (stubs/): Jira's GenericConfigManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.manager;

public interface GenericConfigManager
{
}
