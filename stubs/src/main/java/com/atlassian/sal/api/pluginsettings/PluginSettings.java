/* Host stand-in (stubs/): the shared access layer (SAL)'s PluginSettings; only the members this plug-in calls. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings
{
	Object get(String key);

	Object put(String key, Object value);
}
