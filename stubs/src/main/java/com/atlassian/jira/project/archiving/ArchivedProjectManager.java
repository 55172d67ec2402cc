/* Host stand-in (stubs/): Jira's ArchivedProjectManager; only the members this plug-in calls. */
package com.atlassian.jira.project.archiving;

import com.atlassian.jira.project.Project;

public interface ArchivedProjectManager
{
	boolean isProjectArchived(Project project);
}
