/* Host stand-in (stubs/): the shared access layer (SAL)'s PluginSettingsFactory; only the members this plug-in calls. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory
{
	PluginSettings createGlobalSettings();

	PluginSettings createSettingsForKey(String key);
}
