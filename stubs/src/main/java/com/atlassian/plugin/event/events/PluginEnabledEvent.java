/* Host stand-in (stubs/): the plugin framework's PluginEnabledEvent; only the members this plug-in calls. */
package com.atlassian.plugin.event.events;

public interface PluginEnabledEvent
{
	com.atlassian.plugin.Plugin getPlugin();
}
