/* Host stand-in (stubs/): Jira's ProjectService; only the members this plug-in calls. */
package com.atlassian.jira.bc.project;

public interface ProjectService
{
}
