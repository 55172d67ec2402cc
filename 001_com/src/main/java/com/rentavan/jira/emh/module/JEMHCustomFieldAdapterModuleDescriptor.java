package com.rentavan.jira.emh.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.cf.IJEMHCustomFieldAdapter;

import org.dom4j.Element;

/**
 * Describes a custom field adapter module plus the class name of the custom field type it adapts,
 * from the customFieldType attribute in the plugin XML.
 */
public class JEMHCustomFieldAdapterModuleDescriptor extends AbstractModuleDescriptor<IJEMHCustomFieldAdapter> {

	//
	// Members
	//

	private String fCustomFieldType;

	//
	// Construction
	//

	public JEMHCustomFieldAdapterModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
	}

	//
	// AbstractModuleDescriptor overrides
	//

	@Override
	public void init(Plugin aPlugin, Element aElement) throws PluginParseException {
		super.init(aPlugin, aElement);

		String theType = aElement.attributeValue("customFieldType");
		if (theType == null || theType.trim().isEmpty()) {
			throw new PluginParseException("Custom field adapter [" + getKey() + "] names no customFieldType");
		}
		fCustomFieldType = theType.trim();
	}

	@Override
	public IJEMHCustomFieldAdapter getModule() {
		return moduleFactory.createModule(moduleClassName, this);
	}

	//
	// JEMHCustomFieldAdapterModuleDescriptor Methods
	//

	/**
	 * @return the class name of the custom field type this adapter supplies values for
	 */
	public String getCustomFieldType() {
		return fCustomFieldType;
	}

	@Override
	public boolean equals(Object aOther) {
		return aOther instanceof JEMHCustomFieldAdapterModuleDescriptor && ((JEMHCustomFieldAdapterModuleDescriptor) aOther).getKey().equalsIgnoreCase(getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

}
