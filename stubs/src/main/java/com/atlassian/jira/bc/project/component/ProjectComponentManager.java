/* Host stand-in (stubs/): Jira's ProjectComponentManager; only the members this plug-in calls. */
package com.atlassian.jira.bc.project.component;

public interface ProjectComponentManager
{
}
