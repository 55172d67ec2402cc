/* Host stand-in (stubs/): Jira's FieldScreenManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

public interface FieldScreenManager
{
	Collection<FieldScreen> getFieldScreens();
}
