/* Host stand-in (stubs/): Jira's ApplicationProperties; only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties
{
	String getString(String key);

	void setString(String key, String value);

	String getText(String key);

	String getDefaultBackedString(String key);

	String getDefaultBackedText(String key);

	boolean getOption(String key);

	java.util.Locale getDefaultLocale();
}
