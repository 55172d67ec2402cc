/*
 * Holds the definition of one field processor module from plugin XML. After the base class parses
 * key and class, init picks up an optional integer weight. getModule has the module factory
 * produce the processor from that class, and identity rests on the key compared without case.
 */
package com.rentavan.jira.emh.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;

import org.dom4j.Element;

public class JEMHFieldProcessorModuleDescriptor extends AbstractModuleDescriptor<IJEMHFieldProcessor> {

	//
	// Members
	//

	private int fWeight;

	//
	// Construction
	//

	public JEMHFieldProcessorModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
		// Stays 0 whenever no usable weight is given.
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
				// A malformed value like "1.5" throws NumberFormatException, which is ignored, so
				// weight stays 0 and the plugin still loads.
				fWeight = Integer.parseInt(theWeight);
			} catch (NumberFormatException e) {}
		}
	}

	@Override
	public IJEMHFieldProcessor getModule() {
		// Uses moduleClassName, which super.init sets, so call this only after init has run.
		return moduleFactory.createModule(moduleClassName, this);
	}

	//
	// JEMHFieldProcessorModuleDescriptor Methods
	//

	public int getWeight() {
		return fWeight;
	}

	@Override
	public boolean equals(Object aOther) {
		return aOther instanceof JEMHFieldProcessorModuleDescriptor && ((JEMHFieldProcessorModuleDescriptor) aOther).getKey().equalsIgnoreCase(getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

}
