/* Host stand-in (stubs/): Jira's ProjectTemplateManager, the project templates the host offers; only the members this plug-in calls. */
package com.atlassian.jira.project.template;

import java.util.List;

public interface ProjectTemplateManager
{
	List<ProjectTemplate> getProjectTemplates();
}
