/*
 * Stand-in host (stubs/): the shared access layer (SAL)'s PluginSettingsFactory and PluginSettings: the global settings
 * and those of each key, in memory; the text values are also kept in a properties file under the host's home, so a
 * restarted host has them again.
 */
package standin.jira.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class HostPluginSettings implements PluginSettingsFactory
{
	private final File fFile;
	/** Namespace and key ("global:key", "key:namespace:key") to the value. */
	private final Map<String, Object> fValues = new LinkedHashMap<>();

	public HostPluginSettings(File file)
	{
		fFile = file;
		if (file.isFile())
		{
			Properties stored = new Properties();
			try (InputStream in = new FileInputStream(file))
			{
				stored.load(in);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			stored.stringPropertyNames().forEach(name -> fValues.put(name, stored.getProperty(name)));
		}
	}

	@Override
	public PluginSettings createGlobalSettings()
	{
		return new Settings("global:");
	}

	@Override
	public PluginSettings createSettingsForKey(String key)
	{
		return key == null ? createGlobalSettings() : new Settings("key:" + key + ":");
	}

	private synchronized Object get(String name)
	{
		return fValues.get(name);
	}

	private synchronized Object put(String name, Object value)
	{
		Object ret = value == null ? fValues.remove(name) : fValues.put(name, value);
		Properties stored = new Properties();
		fValues.forEach((key, text) -> {
			if (text instanceof String)
			{
				stored.setProperty(key, (String) text);
			}
		});
		fFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(fFile))
		{
			stored.store(out, "Plug-in settings of the stand-in host");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return ret;
	}

	/** The settings of one namespace. */
	private final class Settings implements PluginSettings
	{
		private final String fPrefix;

		Settings(String prefix)
		{
			fPrefix = prefix;
		}

		@Override
		public Object get(String key)
		{
			return HostPluginSettings.this.get(fPrefix + key);
		}

		/** Sets the value (a text, a list or a map of texts), or removes it when null; the value it replaces. */
		@Override
		public Object put(String key, Object value)
		{
			return HostPluginSettings.this.put(fPrefix + key, value);
		}
	}
}
