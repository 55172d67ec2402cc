/* Host stand-in (stubs/): Jira's FieldConfigSchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.config.manager;

public interface FieldConfigSchemeManager
{
}
