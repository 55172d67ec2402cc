/*
 * Represents one mail header pre-processing task module read from plugin XML. init delegates the
 * common attributes to the base class and then stores an optional integer weight. getModule builds
 * the task through the module factory from the declared class. Two descriptors count as equal when
 * their keys match ignoring case.
 */
package com.rentavan.jira.emh.module;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;

import org.dom4j.Element;

public class JEMHMailHeaderPreProcTaskModuleDescriptor extends AbstractModuleDescriptor<IJEMHMailHeaderPreProcTask> {

	//
	// Members
	//

	private int fWeight;

	//
	// Construction
	//

	public JEMHMailHeaderPreProcTaskModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
		fWeight = 0;
	}

	//
	// AbstractModuleDescriptor overrides
	//

	@Override
	public void init(Plugin aPlugin, Element aElement) throws PluginParseException {
		// Runs before the weight is read, so if the base class rejects the element with
		// PluginParseException, the weight is never parsed.
		super.init(aPlugin, aElement);

		// Weight
		String theWeight = aElement.attributeValue("weight");
		if (theWeight != null) {
			try {
				// Non-numeric text such as "low" throws NumberFormatException, which is swallowed,
				// leaving weight at its constructor default of 0.
				fWeight = Integer.parseInt(theWeight);
			} catch (NumberFormatException e) {}
		}
	}

	@Override
	public IJEMHMailHeaderPreProcTask getModule() {
		// Depends on moduleClassName from super.init, so init must have run before this is called.
		return moduleFactory.createModule(moduleClassName, this);
	}

	//
	// JEMHMailHeaderPreProcTaskModuleDescriptor Methods
	//

	public int getWeight() {
		return fWeight;
	}

	@Override
	public boolean equals(Object aOther) {
		// Weight is not part of equality, so two tasks with keys "Task" and "task" count as equal
		// even if their weights differ.
		return aOther instanceof JEMHMailHeaderPreProcTaskModuleDescriptor && ((JEMHMailHeaderPreProcTaskModuleDescriptor) aOther).getKey().equalsIgnoreCase(getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
	
}
