/* Host stand-in (stubs/): Jira's FieldLayoutManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutManager
{
}
