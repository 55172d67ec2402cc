/* Host stand-in (stubs/): Jira's UserPreferencesManager; only the members this plug-in calls. */
package com.atlassian.jira.user.preferences;

public interface UserPreferencesManager
{
	com.atlassian.core.user.preferences.Preferences getPreferences(com.atlassian.jira.user.ApplicationUser user);

	com.atlassian.core.user.preferences.Preferences getExtendedPreferences(com.atlassian.jira.user.ApplicationUser user);
}
