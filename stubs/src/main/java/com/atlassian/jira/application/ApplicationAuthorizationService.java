/* Host stand-in (stubs/): Jira's ApplicationAuthorizationService; only the members this plug-in calls. */
package com.atlassian.jira.application;

public interface ApplicationAuthorizationService
{
}
