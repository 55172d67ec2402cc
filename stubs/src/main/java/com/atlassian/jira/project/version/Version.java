/* Host stand-in (stubs/): Jira's Version; only the members this plug-in calls. */
package com.atlassian.jira.project.version;

public interface Version
{
	Long getId();

	String getName();
}
