/*
 * Exported through @ModuleType as a ListableModuleDescriptorFactory so the plugin framework learns
 * a new module type. The SingleModuleDescriptorFactory base handles the single element name given
 * below and asks the host container to instantiate the descriptor class, so the container can
 * supply that class's constructor arguments.
 */
package com.rentavan.jira.emh.module;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ModuleType(ListableModuleDescriptorFactory.class)
@Component
public class JEMHCustomFieldAdapterModuleTypeFactory extends SingleModuleDescriptorFactory<JEMHCustomFieldAdapterModuleDescriptor> {

	@Autowired
	public JEMHCustomFieldAdapterModuleTypeFactory(HostContainer hostContainer) {
		// Elements named jemhCustomFieldAdapter become
		// JEMHCustomFieldAdapterModuleDescriptor instances.
		super(hostContainer, "jemhCustomFieldAdapter", JEMHCustomFieldAdapterModuleDescriptor.class);
	}

}
