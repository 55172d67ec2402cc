/* Stand-in host (stubs/): Jira's TranslationManager: the languages installed are the host's own (its LocaleManager's); no custom field carries a translation of its name. */
package standin.jira.user;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

public class HostTranslations implements TranslationManager
{
	private final LocaleManager fLocaleManager;

	public HostTranslations(LocaleManager localeManager)
	{
		fLocaleManager = localeManager;
	}

	/** No name translation is set on any field: none (the field keeps its own name). */
	@Override
	public String getCustomFieldNameTranslation(CustomField customField, Locale locale)
	{
		return null;
	}

	/** Each installed locale ("en_US") to its name in its own language. */
	@Override
	public Map<String, String> getInstalledLocales()
	{
		Map<String, String> ret = new LinkedHashMap<>();
		for (Locale locale : fLocaleManager.getInstalledLocales())
		{
			ret.put(locale.toString(), locale.getDisplayName(locale));
		}
		return ret;
	}
}
