/*
 * Stand-in host (stubs/): Jira's I18nHelper.BeanFactory and I18nHelper: the texts of the i18n resources that the plug-in
 * descriptors name (<resource type="i18n" location="a/b/c"/>: the properties bundle a/b/c on the class path, in the
 * language asked for, else the bundle's default), formatted with java.text.MessageFormat; a key no bundle has gives the
 * key itself.
 */
package standin.jira.user;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import standin.Host;
import standin.plugin.HostPlugin;

public class HostI18n implements I18nHelper.BeanFactory
{
	private final Host fHost;
	private final LocaleManager fLocaleManager;
	private final Map<Locale, I18nHelper> fHelpers = new ConcurrentHashMap<>();
	private List<String> fBundleNames;

	public HostI18n(Host host, LocaleManager localeManager)
	{
		fHost = host;
		fLocaleManager = localeManager;
	}

	@Override
	public I18nHelper getInstance(Locale locale)
	{
		return fHelpers.computeIfAbsent(locale != null ? locale : fLocaleManager.getLocaleFor(null), Helper::new);
	}

	@Override
	public I18nHelper getInstance(ApplicationUser user)
	{
		return getInstance(fLocaleManager.getLocaleFor(user));
	}

	/** The bundles the plug-ins' descriptors name, read when first asked for (the descriptors are read before the services start). */
	private synchronized List<String> getBundleNames()
	{
		if (fBundleNames == null)
		{
			fBundleNames = new ArrayList<>();
			for (HostPlugin plugin : fHost.getPluginLoader().getPlugins())
			{
				for (Element resource : plugin.getDescriptor().elements("resource"))
				{
					String location = resource.attributeValue("location");
					if ("i18n".equals(resource.attributeValue("type")) && location != null)
					{
						fBundleNames.add(location.replaceFirst("\\.properties$", "").replace('/', '.'));
					}
				}
			}
		}
		return fBundleNames;
	}

	/** The texts of one language. */
	private final class Helper implements I18nHelper
	{
		private final Locale fLocale;
		private List<ResourceBundle> fBundles;

		Helper(Locale locale)
		{
			fLocale = locale;
		}

		private synchronized List<ResourceBundle> getBundles()
		{
			if (fBundles == null)
			{
				fBundles = new ArrayList<>();
				for (String name : getBundleNames())
				{
					try
					{
						fBundles.add(ResourceBundle.getBundle(name, fLocale, HostI18n.class.getClassLoader(),
								ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
					}
					catch (MissingResourceException e)
					{
						// a bundle the descriptor names but the class path lacks has no texts
					}
				}
			}
			return fBundles;
		}

		@Override
		public Locale getLocale()
		{
			return fLocale;
		}

		@Override
		public String getText(String key)
		{
			return getText(key, new Object[0]);
		}

		/** The text with {0}, {1}... replaced by the parameters; a single list or array parameter gives them all. */
		@Override
		public String getText(String key, Object... parameters)
		{
			for (ResourceBundle bundle : getBundles())
			{
				if (key != null && bundle.containsKey(key))
				{
					Object[] values = parameters;
					if (parameters != null && parameters.length == 1 && parameters[0] instanceof List)
					{
						values = ((List<?>) parameters[0]).toArray();
					}
					else if (parameters != null && parameters.length == 1 && parameters[0] instanceof Object[])
					{
						values = (Object[]) parameters[0];
					}
					String text = bundle.getString(key);
					try
					{
						return new MessageFormat(text, fLocale).format(values == null ? new Object[0] : values);
					}
					catch (IllegalArgumentException notAPattern)
					{
						return text;
					}
				}
			}
			return key;
		}
	}
}
