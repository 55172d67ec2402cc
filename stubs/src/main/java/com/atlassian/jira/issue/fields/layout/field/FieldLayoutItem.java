/* Host stand-in (stubs/): Jira's FieldLayoutItem, a field's place in a field layout; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem
{
	String getRendererType();
}
