/* Host stand-in (stubs/): Jira's ProjectTypeKeys; only the members this plug-in calls. */
package com.atlassian.jira.project.type;

public interface ProjectTypeKeys
{
	ProjectTypeKey SERVICE_DESK = new ProjectTypeKey("service_desk");
}
