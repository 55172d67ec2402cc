/* Host stand-in (stubs/): the plugin framework's SingleModuleDescriptorFactory, one module type (element name) and the descriptor class its elements become; only the members this plug-in and the stand-in host call. */
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.hostcontainer.HostContainer;

public class SingleModuleDescriptorFactory<T> implements ListableModuleDescriptorFactory
{
	private final String type;
	private final Class<T> moduleDescriptorClass;

	public SingleModuleDescriptorFactory(HostContainer hostContainer, String type, Class<T> moduleDescriptorClass)
	{
		this.type = type;
		this.moduleDescriptorClass = moduleDescriptorClass;
	}

	/** The element name of the module type. */
	public String getType()
	{
		return type;
	}

	public Class<T> getModuleDescriptorClass()
	{
		return moduleDescriptorClass;
	}
}
