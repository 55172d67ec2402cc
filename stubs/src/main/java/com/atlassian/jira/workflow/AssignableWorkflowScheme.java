/* Host stand-in (stubs/): Jira's AssignableWorkflowScheme; only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import java.util.Map;

public interface AssignableWorkflowScheme
{
	Long getId();

	/** Issue type id (null for the default) to workflow name. */
	Map<String, String> getMappings();
}
