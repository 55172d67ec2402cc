/* Host stand-in (stubs/): Jira's JiraApplicationContext; only the members this plug-in calls. */
package com.atlassian.jira;

public interface JiraApplicationContext
{
	String getFingerPrint();
}
