/* Host stand-in (stubs/): Jira's JiraHome; only the members this plug-in calls. */
package com.atlassian.jira.config.util;

public interface JiraHome
{
	java.io.File getDataDirectory();

	java.io.File getImportDirectory();

	java.io.File getLocalHome();

	String getHomePath();

	String getLocalHomePath();
}
