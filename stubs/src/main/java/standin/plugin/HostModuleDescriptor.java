/* Stand-in host (stubs/): the descriptor of a module of a type the host itself serves (rest, webwork1, message-handler, servlet-filter, customfield-type, issue-tabpanel, workflow functions and conditions, web items...): its element, and its module created from its class. */
package standin.plugin;

import org.dom4j.Element;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

public class HostModuleDescriptor extends AbstractModuleDescriptor<Object>
{
	private Element fElement;

	public HostModuleDescriptor(ModuleFactory moduleFactory)
	{
		super(moduleFactory);
	}

	@Override
	public void init(Plugin plugin, Element element) throws PluginParseException
	{
		super.init(plugin, element);
		fElement = element;
	}

	/** The module's element in the plug-in's descriptor. */
	public Element getElement()
	{
		return fElement;
	}

	/** The element name: the module's type. */
	public String getType()
	{
		return fElement.getName();
	}

	@Override
	public Object getModule()
	{
		return moduleClassName == null ? null : moduleFactory.createModule(moduleClassName, this);
	}
}
