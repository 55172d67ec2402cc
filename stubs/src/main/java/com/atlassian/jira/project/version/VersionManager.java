/* Host stand-in (stubs/): Jira's VersionManager; only the members this plug-in calls. */
package com.atlassian.jira.project.version;

import java.util.List;

import com.atlassian.jira.project.Project;

public interface VersionManager
{
	List<Version> getVersions(Project project);
}
