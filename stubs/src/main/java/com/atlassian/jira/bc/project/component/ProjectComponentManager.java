/* Host stand-in (stubs/): Jira's ProjectComponentManager; only the members this plug-in calls. */
package com.atlassian.jira.bc.project.component;

import java.util.Collection;
import java.util.List;

public interface ProjectComponentManager
{
	Collection<ProjectComponent> getComponents(List<Long> ids);

	ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId);
}
