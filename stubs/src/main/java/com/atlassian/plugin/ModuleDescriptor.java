/* Host stand-in (stubs/): the plugin framework's ModuleDescriptor; only the members this plug-in calls. */
package com.atlassian.plugin;

public interface ModuleDescriptor<T>
{
	String getKey();

	String getCompleteKey();

	Plugin getPlugin();

	T getModule();
}
