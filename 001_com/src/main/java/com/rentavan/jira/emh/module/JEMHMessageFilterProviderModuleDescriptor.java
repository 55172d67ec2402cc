/*
 * Describes one message filter provider module from plugin XML. The base class reads the common
 * attributes and init then reads the weight. Unlike an int field, the weight stays null until a
 * valid number is read, and getWeight turns that null into 0. getModule has the module factory
 * create the provider from the declared class. Equality and hashing go by key.
 */
package com.rentavan.jira.emh.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;

import org.dom4j.Element;

public class JEMHMessageFilterProviderModuleDescriptor extends AbstractModuleDescriptor<IJEMHMessageFilterProvider> {

	//
	// Members
	//

	/** Weight is optional, if not specified NULL is used */
	private Integer fWeight;
	
	//
	// Construction
	//
	
	public JEMHMessageFilterProviderModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
	}

	//
	// AbstractModuleDescriptor overrides
	//

	@Override
	public void init(Plugin aPlugin, Element aElement) throws PluginParseException {
		super.init(aPlugin, aElement);
		
		// Weight
		String theWeight = aElement.attributeValue("weight");
		if (theWeight != null) {
			try {
				// valueOf boxes the parsed number; on bad text the exception is dropped and the
				// field keeps its null.
				fWeight = Integer.valueOf(theWeight);
			} catch (NumberFormatException e) {}
		}
	}

	@Override
	public IJEMHMessageFilterProvider getModule() {
		return moduleFactory.createModule(moduleClassName, this);
	}
	
	//
	// JEMHMessageFilterProviderModuleDescriptor Methods
	//

	public int getWeight() {
		// Maps an absent or unparseable weight to 0, e.g. weight="x" leaves fWeight null and this
		// returns 0, the same result as weight="0".
		int ret = 0;
		if (fWeight != null)
			ret = fWeight;
		return ret;
	}

	@Override
	public boolean equals(Object aOther) {
		return aOther instanceof JEMHMessageFilterProviderModuleDescriptor && ((JEMHMessageFilterProviderModuleDescriptor) aOther).getKey().equalsIgnoreCase(getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
	
}
