/* Host stand-in (stubs/): the plugin framework's AbstractModuleDescriptor; only the members this plug-in and the stand-in host call. */
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T>
{
	protected final ModuleFactory moduleFactory;
	protected String moduleClassName;
	private String key;
	private Plugin plugin;

	public AbstractModuleDescriptor(ModuleFactory moduleFactory)
	{
		this.moduleFactory = moduleFactory;
	}

	/** Reads the module's key and class attributes from its element in the plug-in descriptor. */
	public void init(Plugin plugin, Element element) throws PluginParseException
	{
		this.plugin = plugin;
		this.key = element.attributeValue("key");
		this.moduleClassName = element.attributeValue("class");
		if (key == null)
		{
			throw new PluginParseException("module element <" + element.getName() + "> has no key");
		}
	}

	public String getKey()
	{
		return key;
	}

	public String getCompleteKey()
	{
		return (plugin != null ? plugin.getKey() : "") + ":" + key;
	}

	/** The class attribute of the module's element (null when it has none); read by the stand-in host. */
	public String getModuleClassName()
	{
		return moduleClassName;
	}

	public Plugin getPlugin()
	{
		return plugin;
	}

	public abstract T getModule();
}
