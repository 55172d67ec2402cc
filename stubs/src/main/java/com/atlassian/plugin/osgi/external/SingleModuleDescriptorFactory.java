/* Host stand-in (stubs/): the plugin framework's SingleModuleDescriptorFactory; only the members this plug-in calls. */
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.hostcontainer.HostContainer;

public class SingleModuleDescriptorFactory<T> implements ListableModuleDescriptorFactory
{
	private final HostContainer hostContainer;
	private final String type;
	private final Class<T> moduleDescriptorClass;

	public SingleModuleDescriptorFactory(HostContainer hostContainer, String type, Class<T> moduleDescriptorClass)
	{
		this.hostContainer = hostContainer;
		this.type = type;
		this.moduleDescriptorClass = moduleDescriptorClass;
	}

	/** The element name of the modules this factory describes. */
	public String getType()
	{
		return type;
	}

	public Class<T> getModuleDescriptorClass()
	{
		return moduleDescriptorClass;
	}

	/** Creates a descriptor for an element of this factory's type, or null for another type. */
	public T getModuleDescriptor(String elementName)
	{
		return type.equals(elementName) ? hostContainer.create(moduleDescriptorClass) : null;
	}
}
