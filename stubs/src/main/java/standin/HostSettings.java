/* Stand-in host (stubs/): the settings of the stand-in Jira (standin/host.properties): folders, port, mail handler parameters and the data a fresh Jira holds. */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class HostSettings
{
	/** The settings file that ships with the stand-in host, on the class path. */
	public static final String DEFAULT_RESOURCE = "standin/host.properties";

	private final Properties fProperties;

	private HostSettings(Properties properties)
	{
		fProperties = properties;
	}

	/** The settings of the given file, or of the shipped resource when the path is null. */
	public static HostSettings load(String path) throws IOException
	{
		Properties properties = new Properties();
		try (InputStream in = path == null ? HostSettings.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE)
				: new FileInputStream(path))
		{
			if (in == null)
			{
				throw new IOException("no settings: " + DEFAULT_RESOURCE);
			}
			properties.load(in);
		}
		return new HostSettings(properties);
	}

	/** A copy with one setting changed (tests start the host on their own folder and port). */
	public HostSettings with(String key, String value)
	{
		Properties copy = new Properties();
		copy.putAll(fProperties);
		copy.setProperty(key, value);
		return new HostSettings(copy);
	}

	public String get(String key)
	{
		return fProperties.getProperty(key);
	}

	public String get(String key, String defaultValue)
	{
		return fProperties.getProperty(key, defaultValue);
	}

	public int getInt(String key, int defaultValue)
	{
		String value = get(key);
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}

	/** The comma-separated values of a setting, trimmed; empty when it is not set. */
	public List<String> getList(String key)
	{
		return split(get(key), ",");
	}

	public File getHome()
	{
		return new File(get("home", "target/host-home")).getAbsoluteFile();
	}

	public int getPort()
	{
		return getInt("port", 2990);
	}

	public File getMailFolder()
	{
		return new File(getHome(), get("mail.folder", "mail/in"));
	}

	public File getOutbox()
	{
		return new File(getHome(), get("outbox", "mail/out"));
	}

	/** The mail handler's parameters: the settings named handler.X, as X. */
	public Map<String, String> getHandlerParameters()
	{
		Map<String, String> ret = new LinkedHashMap<>();
		for (String name : fProperties.stringPropertyNames())
		{
			if (name.startsWith("handler."))
			{
				ret.put(name.substring("handler.".length()), get(name));
			}
		}
		return ret;
	}

	/** One setting of a user of the settings: password, fullName, email or groups. */
	public String getUserSetting(String userName, String setting)
	{
		return get("user." + userName + "." + setting);
	}

	static List<String> split(String value, String separator)
	{
		List<String> ret = new ArrayList<>();
		if (value != null)
		{
			for (String part : value.split(java.util.regex.Pattern.quote(separator)))
			{
				if (!part.trim().isEmpty())
				{
					ret.add(part.trim());
				}
			}
		}
		return ret;
	}
}
