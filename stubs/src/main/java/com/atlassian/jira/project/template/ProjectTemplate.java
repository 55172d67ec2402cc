/* Host stand-in (stubs/): Jira's ProjectTemplate, a template a project is created from; only the members this plug-in calls. */
package com.atlassian.jira.project.template;

import com.atlassian.jira.project.type.ProjectTypeKey;

public interface ProjectTemplate
{
	ProjectTemplateKey getKey();

	ProjectTypeKey getProjectTypeKey();
}
