/* Host stand-in (stubs/): the plugin framework's PluginAccessor; only the members this plug-in calls. */
package com.atlassian.plugin;

import java.io.InputStream;
import java.util.List;

public interface PluginAccessor
{
	<D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz);

	Plugin getPlugin(String key);

	InputStream getDynamicResourceAsStream(String resourcePath);

	<M> List<M> getEnabledModulesByClass(Class<M> moduleClass);
}
