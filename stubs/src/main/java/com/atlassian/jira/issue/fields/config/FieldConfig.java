/* Host stand-in (stubs/): Jira's FieldConfig; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.config;

public interface FieldConfig
{
}
