/* Host stand-in (stubs/): Jira's ApplicationKeys; only the members this plug-in calls. */
package com.atlassian.jira.application;

public interface ApplicationKeys
{
}
