/*
 * Stand-in host (stubs/): Jira's ApplicationProperties, the host's settings as a fresh Jira set up in English holds them:
 * the values set (base URL, title, encoding, language), and the defaults that the default-backed getters and the
 * options fall back to. Values can be set; they are kept in memory.
 */
package standin.jira.user;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;

import standin.Host;

public class HostApplicationProperties implements ApplicationProperties
{
	/** The language of the host, as the setup stores it. */
	private static final String DEFAULT_LOCALE = "jira.i18n.default.locale";

	/** Jira's defaults of the settings the plug-in reads; options not named here are off. */
	private static final Map<String, String> DEFAULTS = Map.ofEntries(
			Map.entry("jira.option.allowattachments", "true"),
			Map.entry("jira.option.watching", "true"),
			Map.entry("jira.option.voting", "true"),
			Map.entry("jira.option.issuelinking", "true"),
			Map.entry("jira.option.allowunassigned", "false"),
			Map.entry("jira.option.user.externalmanagement", "false"),
			Map.entry("jira.comment.level.visibility.groups", "false"),
			Map.entry("jira.text.field.character.limit", "32767"),
			Map.entry(APKeys.WEBWORK_MULTIPART_MAX_SIZE, "10485760"),
			Map.entry("jira.date.picker.java.format", "d/MMM/yy"),
			Map.entry(APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT, "dd/MMM/yy h:mm a"),
			Map.entry(APKeys.JIRA_LF_DATE_COMPLETE, "dd/MMM/yy h:mm a"),
			Map.entry("jira.lf.date.dmy", "dd/MMM/yy"),
			Map.entry("jira.lf.date.time", "h:mm a"),
			Map.entry("jira.lf.date.day", "EEEE h:mm a"),
			Map.entry("jira.lf.logo.url", "/images/icon-jira-logo.png"),
			Map.entry("jira.email.fromheader.format", "${fullname} (Jira)"),
			Map.entry("jira.timetracking.hours.per.day", "8"),
			Map.entry("jira.timetracking.days.per.week", "5"),
			Map.entry("user.notify.own.changes", "true"));

	private final Host fHost;
	private final Map<String, String> fValues = new ConcurrentHashMap<>();

	public HostApplicationProperties(Host host)
	{
		fHost = host;
		fValues.put("jira.title", "Jira");
		fValues.put("webwork.i18n.encoding", "UTF-8");
		fValues.put(DEFAULT_LOCALE, "en_US");
	}

	/** The value set; the base URL is the host's own until one is set. */
	@Override
	public String getString(String key)
	{
		String ret = fValues.get(key);
		return ret == null && APKeys.JIRA_BASEURL.equals(key) ? getHostBaseUrl() : ret;
	}

	/** The host's address: that of its HTTP server, or, before the server is up, of the port the settings name. */
	private String getHostBaseUrl()
	{
		try
		{
			return fHost.getBaseUrl();
		}
		catch (RuntimeException notListeningYet)
		{
			return "http://127.0.0.1:" + fHost.getSettings().getPort();
		}
	}

	@Override
	public void setString(String key, String value)
	{
		if (value == null)
		{
			fValues.remove(key);
		}
		else
		{
			fValues.put(key, value);
		}
	}

	@Override
	public String getText(String key)
	{
		return getString(key);
	}

	@Override
	public String getDefaultBackedString(String key)
	{
		String ret = getString(key);
		return ret != null ? ret : DEFAULTS.get(key);
	}

	@Override
	public String getDefaultBackedText(String key)
	{
		return getDefaultBackedString(key);
	}

	@Override
	public boolean getOption(String key)
	{
		return Boolean.parseBoolean(getDefaultBackedString(key));
	}

	@Override
	public Locale getDefaultLocale()
	{
		String locale = getString(DEFAULT_LOCALE);
		return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
	}
}
