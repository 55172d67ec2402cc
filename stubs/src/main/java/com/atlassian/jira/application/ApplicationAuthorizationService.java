/* Host stand-in (stubs/): Jira's ApplicationAuthorizationService; only the members this plug-in calls. */
package com.atlassian.jira.application;

public interface ApplicationAuthorizationService
{
	boolean isApplicationInstalledAndLicensed(com.atlassian.application.api.ApplicationKey key);

	boolean canUseApplication(com.atlassian.jira.user.ApplicationUser user, com.atlassian.application.api.ApplicationKey key);

	boolean isExceeded(com.atlassian.application.api.ApplicationKey key);
}
