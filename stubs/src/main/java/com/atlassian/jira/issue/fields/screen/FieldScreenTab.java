/* Host stand-in (stubs/): Jira's FieldScreenTab; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.screen;

public interface FieldScreenTab
{

	void addFieldScreenLayoutItem(String fieldId);
}
