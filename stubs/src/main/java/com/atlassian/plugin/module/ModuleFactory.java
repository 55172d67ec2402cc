/* Host stand-in (stubs/): the plugin framework's ModuleFactory; only the members this plug-in calls. */
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;

public interface ModuleFactory
{
	<T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor);
}
