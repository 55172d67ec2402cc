/* Host stand-in (stubs/): Jira's ProjectComponent; only the members this plug-in calls. */
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent
{
}
