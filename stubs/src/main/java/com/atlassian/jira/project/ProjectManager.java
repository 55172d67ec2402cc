/* Host stand-in (stubs/): Jira's ProjectManager; only the members this plug-in calls. */
package com.atlassian.jira.project;

import java.util.List;
import java.util.Collection;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectManager
{

	Project getProjectObj(Long id);

	Project getProjectObjByKey(String key);

	Project getProjectObjByKeyIgnoreCase(String key);

	Project getProjectByCurrentKey(String key);

	List<Project> getProjects();

	List<Project> getProjectObjects();

	Project getProjectByCurrentKeyIgnoreCase(String key);

	Project getProjectObjByName(String name);

	ApplicationUser getDefaultAssignee(Project project, Collection<ProjectComponent> components);
}
