/*
 * Describes one transport provider module from plugin XML. init passes the element to the base
 * class, then tries to read a weight into a nullable field, and getWeight reports 0 while that
 * field is null. getModule builds the provider through the module factory. equals ignores the case
 * of the key, and hashCode folds each character's case so that keys equal under equals hash alike.
 */
package com.rentavan.jira.emh.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;

import org.dom4j.Element;

public class JEMHTransportProviderModuleDescriptor extends AbstractModuleDescriptor<IJEMHTransportProvider> {

	//
	// Members
	//

	/** Weight is optional, if not specified NULL is used */
	private Integer fWeight;

	//
	// Construction
	//

	public JEMHTransportProviderModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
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
				// Invalid text leaves the field null instead of failing init; getWeight then
				// reports 0.
				fWeight = Integer.valueOf(theWeight);
			} catch (NumberFormatException e) {}
		}
	}

	@Override
	public IJEMHTransportProvider getModule() {
		return moduleFactory.createModule(moduleClassName, this);
	}

	//
	// JEMHTransportProviderModuleDescriptor Methods
	//

	public int getWeight() {
		// Null stands for "no weight given", and it reads as 0 here.
		int ret = 0;
		if (fWeight != null)
			ret = fWeight;
		return ret;
	}

	@Override
	public boolean equals(Object aOther) {
		return aOther instanceof JEMHTransportProviderModuleDescriptor && ((JEMHTransportProviderModuleDescriptor)aOther).getKey().equalsIgnoreCase(getKey());
	}

	@Override
	public int hashCode() {
		// Folds case the same way equals does, so keys differing only in case hash alike.
		int ret = 0;
		for (char c : getKey().toCharArray())
			ret = 31 * ret + Character.toLowerCase(Character.toUpperCase(c));
		return ret;
	}

}
