/* Host stand-in (stubs/): Jira's TranslationManager; only the members this plug-in calls. */
package com.atlassian.jira.web.action.admin.translation;

import java.util.Locale;
import com.atlassian.jira.issue.fields.CustomField;
import java.util.Map;

public interface TranslationManager
{
	String getCustomFieldNameTranslation(CustomField customField, Locale locale);

	/** Locale key ("de_DE") to its display name. */
	Map<String, String> getInstalledLocales();
}
