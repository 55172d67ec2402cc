/* Host stand-in (stubs/): Jira's JiraAuthenticationContext, the user the current thread acts for; only the members this plug-in calls. */
package com.atlassian.jira.security;

import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext
{
	ApplicationUser getLoggedInUser();

	boolean isLoggedInUser();

	void setLoggedInUser(ApplicationUser user);

	void clearLoggedInUser();

	Locale getLocale();

	I18nHelper getI18nHelper();
}
