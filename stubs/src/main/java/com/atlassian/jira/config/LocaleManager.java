/* Host stand-in (stubs/): Jira's LocaleManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

import java.util.Locale;
import java.util.Set;

import com.atlassian.jira.user.ApplicationUser;

public interface LocaleManager
{
	Set<Locale> getInstalledLocales();

	Locale getLocaleFor(ApplicationUser user);
}
