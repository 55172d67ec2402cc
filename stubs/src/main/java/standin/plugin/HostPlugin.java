/* Stand-in host (stubs/): the plugin framework's Plugin: one plug-in read from its atlassian-plugin.xml, its key, name, descriptor and module descriptors. */
package standin.plugin;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

public class HostPlugin implements Plugin
{
	private final Element fRoot;
	private final List<ModuleDescriptor<?>> fModuleDescriptors = new ArrayList<>();

	public HostPlugin(Element root)
	{
		fRoot = root;
	}

	@Override
	public String getKey()
	{
		return fRoot.attributeValue("key");
	}

	public String getName()
	{
		return fRoot.attributeValue("name");
	}

	/** The root element of the plug-in's descriptor. */
	public Element getDescriptor()
	{
		return fRoot;
	}

	public List<ModuleDescriptor<?>> getModuleDescriptors()
	{
		return fModuleDescriptors;
	}

	@Override
	public String toString()
	{
		return getKey();
	}
}
