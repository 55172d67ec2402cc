/* Host stand-in (stubs/): Jira's ProjectTypeKey; only the members this plug-in calls. */
package com.atlassian.jira.project.type;

public interface ProjectTypeKey
{
	String getKey();
}
