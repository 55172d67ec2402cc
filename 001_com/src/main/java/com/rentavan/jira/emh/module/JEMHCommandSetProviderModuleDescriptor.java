/*
 * Describes one command set provider declared in a plugin's XML. init first lets the base class
 * read the standard attributes such as key and class, then reads an optional integer weight.
 * getModule asks the module factory to build the provider from the class named in that element.
 * Descriptors are identified by key alone.
 */
package com.rentavan.jira.emh.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.command.IJEMHCommandSetProvider;

import org.dom4j.Element;

public class JEMHCommandSetProviderModuleDescriptor extends AbstractModuleDescriptor<IJEMHCommandSetProvider> {

	//
	// Members
	//

	private int fWeight;

	//
	// Construction
	//

	public JEMHCommandSetProviderModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
		// Default used when the weight attribute is absent or is not an integer.
		fWeight = 0;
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
				// parseInt rejects text such as "high" or " 5" with a space; the exception is
				// dropped, so the module still loads with weight 0.
				fWeight = Integer.parseInt(theWeight);
			} catch (NumberFormatException e) {}
		}
	}

	@Override
	public IJEMHCommandSetProvider getModule() {
		return moduleFactory.createModule(moduleClassName, this);
	}

	//
	// JEMHCommandSetProviderModuleDescriptor Methods
	//

	public int getWeight() {
		return fWeight;
	}

	@Override
	public boolean equals(Object aOther) {
		// Only the key matters here, compared ignoring case, so weight and owning plugin play no
		// part.
		return aOther instanceof JEMHCommandSetProviderModuleDescriptor && ((JEMHCommandSetProviderModuleDescriptor) aOther).getKey().equalsIgnoreCase(getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
	
}
