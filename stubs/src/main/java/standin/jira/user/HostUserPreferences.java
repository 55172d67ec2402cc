/*
 * Stand-in host (stubs/): Jira's UserPreferencesManager and LocaleManager: each user's preferences in memory, falling back
 * to the application's defaults (so a user who set nothing has the host's language, time zone and notification options).
 */
package standin.jira.user;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;

public class HostUserPreferences implements UserPreferencesManager, LocaleManager
{
	/** The preferences of a user's language and time zone. */
	private static final String LOCALE = "jira.user.locale";
	private static final String TIME_ZONE = "jira.user.timezone";
	/** The application's default time zone; when not set, the machine's. */
	private static final String DEFAULT_TIME_ZONE = "jira.default.timezone";

	private final ApplicationProperties fApplicationProperties;
	/** User key to the user's preferences. */
	private final Map<String, Map<String, String>> fPreferences = new ConcurrentHashMap<>();

	public HostUserPreferences(ApplicationProperties applicationProperties)
	{
		fApplicationProperties = applicationProperties;
	}

	@Override
	public Preferences getPreferences(ApplicationUser user)
	{
		return new UserPreferences(user);
	}

	@Override
	public Preferences getExtendedPreferences(ApplicationUser user)
	{
		return getPreferences(user);
	}

	/** The languages installed: the host's. */
	@Override
	public Set<Locale> getInstalledLocales()
	{
		return new LinkedHashSet<>(Set.of(fApplicationProperties.getDefaultLocale()));
	}

	@Override
	public Locale getLocaleFor(ApplicationUser user)
	{
		String locale = user == null ? null : getPreferences(user).getString(LOCALE);
		return locale == null || locale.isEmpty() ? fApplicationProperties.getDefaultLocale() : Locale.forLanguageTag(locale.replace('_', '-'));
	}

	/** The user's time zone, else the application's, else the machine's. */
	TimeZone getTimeZoneFor(ApplicationUser user)
	{
		String zone = user == null ? null : getPreferences(user).getString(TIME_ZONE);
		if (zone == null || zone.isEmpty())
		{
			zone = fApplicationProperties.getDefaultBackedString(DEFAULT_TIME_ZONE);
		}
		return zone == null || zone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
	}

	/** The preferences of one user, or of nobody (the defaults, which cannot be changed). */
	private final class UserPreferences implements Preferences
	{
		private final ApplicationUser fUser;

		UserPreferences(ApplicationUser user)
		{
			fUser = user;
		}

		@Override
		public String getString(String key)
		{
			String ret = fUser == null ? null : fPreferences.getOrDefault(fUser.getKey(), Map.of()).get(key);
			return ret != null ? ret : fApplicationProperties.getDefaultBackedString(key);
		}

		@Override
		public boolean getBoolean(String key)
		{
			return Boolean.parseBoolean(getString(key));
		}

		@Override
		public void setBoolean(String key, boolean value) throws AtlassianCoreException
		{
			if (fUser == null)
			{
				throw new AtlassianCoreException();
			}
			fPreferences.computeIfAbsent(fUser.getKey(), userKey -> new ConcurrentHashMap<>()).put(key, String.valueOf(value));
		}
	}
}
