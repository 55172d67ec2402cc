/* Host stand-in (stubs/): the plugin framework's SingleModuleDescriptorFactory; only the members this plug-in calls. */
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.hostcontainer.HostContainer;

public class SingleModuleDescriptorFactory<T> implements ListableModuleDescriptorFactory
{
	private final String type;

	public SingleModuleDescriptorFactory(HostContainer hostContainer, String type, Class<T> moduleDescriptorClass)
	{
		this.type = type;
	}
}
