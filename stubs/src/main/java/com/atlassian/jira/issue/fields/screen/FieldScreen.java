/* Host stand-in (stubs/): Jira's FieldScreen; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreen
{

	List<FieldScreenTab> getTabs();

	FieldScreenTab getTab(int position);
}
