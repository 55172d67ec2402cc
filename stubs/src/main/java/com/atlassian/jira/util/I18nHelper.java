/* Host stand-in (stubs/): Jira's I18nHelper, the translated texts of the user's locale; only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Locale;

import com.atlassian.jira.user.ApplicationUser;

public interface I18nHelper
{
	Locale getLocale();

	/** The text under a key, or the key itself when no bundle has it. */
	String getText(String key);

	/** The text under a key with {0}, {1}, ... replaced by the parameters in order. */
	String getText(String key, Object... parameters);

	/** Hands out the helper of a locale or of a user's locale. */
	interface BeanFactory
	{
		I18nHelper getInstance(Locale locale);

		I18nHelper getInstance(ApplicationUser user);
	}
}
