/*
 * Reads one attachment filter provider module from the plugin XML: the base descriptor's setup
 * plus an integer weight taken from the weight attribute. JEMHModuleFactory sorts the enabled
 * descriptors by that weight, then by key ignoring case, and calls getModule on each to create the
 * provider.
 */
package com.rentavan.jira.emh.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;

import org.dom4j.Element;

/**
 * Describes an attachment filter provider module plus its integer weight from the plugin XML.
 */
public class JEMHAttachmentFilterProviderModuleDescriptor extends AbstractModuleDescriptor<IJEMHAttachmentFilterProvider> {

	//
	// Members
	//

	private int fWeight;

	//
	// Construction
	//

	public JEMHAttachmentFilterProviderModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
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
				// A missing or non-numeric weight, such as "high", leaves the weight at 0, so the
				// module sorts among the unweighted ones by key.
				fWeight = Integer.parseInt(theWeight);
			} catch (NumberFormatException e) {}
		}
	}

	@Override
	public IJEMHAttachmentFilterProvider getModule() {
		return moduleFactory.createModule(moduleClassName, this);
	}

	//
	// JEMHAttachmentFilterProviderModuleDescriptor Methods
	//

	public int getWeight() {
		return fWeight;
	}

	@Override
	public boolean equals(Object aOther) {
		// Two descriptors match when their keys match ignoring case; the weight is not compared.
		return aOther instanceof JEMHAttachmentFilterProviderModuleDescriptor && ((JEMHAttachmentFilterProviderModuleDescriptor) aOther).getKey().equalsIgnoreCase(getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

}
