package com.rentavan.jira.emh.module;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.api.extension.cf.IJEMHCustomFieldAdapter;
import com.rentavan.jira.emh.api.extension.command.IJEMHCommandSetProvider;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.idprovider.IJEMHAlternateIdProvider;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the lists of modules (the bundled ones and those other plugins add) from the enabled
 * module descriptors. Each list is in ascending weight, then key order, and is built afresh on
 * every call so that modules enabled or disabled since are seen. A module whose class cannot be
 * created throws to the caller.
 */
@Component
public class JEMHModuleFactory {

	private final PluginAccessor fPluginAccessor;

	@Autowired
	public JEMHModuleFactory(@ComponentImport PluginAccessor pluginAccessor) {
		fPluginAccessor = pluginAccessor;
	}

	public List<IJEMHTransportProvider> getTransportProviders() {
		return getModules(JEMHTransportProviderModuleDescriptor.class, JEMHTransportProviderModuleDescriptor::getWeight);
	}

	public List<IJEMHFieldProcessor> getFieldProcessors() {
		return getModules(JEMHFieldProcessorModuleDescriptor.class, JEMHFieldProcessorModuleDescriptor::getWeight);
	}

	public List<IJEMHMessageFilterProvider> getMessageFilterProviders() {
		return getModules(JEMHMessageFilterProviderModuleDescriptor.class, JEMHMessageFilterProviderModuleDescriptor::getWeight);
	}

	public List<IJEMHMailHeaderPreProcTask> getMailHeaderPreProcTasks() {
		return getModules(JEMHMailHeaderPreProcTaskModuleDescriptor.class, JEMHMailHeaderPreProcTaskModuleDescriptor::getWeight);
	}

	public List<IJEMHAttachmentFilterProvider> getAttachmentFilterProviders() {
		return getModules(JEMHAttachmentFilterProviderModuleDescriptor.class, JEMHAttachmentFilterProviderModuleDescriptor::getWeight);
	}

	public List<IJEMHCommandSetProvider> getCommandSetProviders() {
		return getModules(JEMHCommandSetProviderModuleDescriptor.class, JEMHCommandSetProviderModuleDescriptor::getWeight);
	}

	/**
	 * Alternate id providers have no module type of their own: they are the enabled modules of any
	 * type that implement the id provider interface.
	 */
	public List<IJEMHAlternateIdProvider> getAlternateIdProviders() {
		return new ArrayList<IJEMHAlternateIdProvider>(fPluginAccessor.getEnabledModulesByClass(IJEMHAlternateIdProvider.class));
	}

	/**
	 * @return the custom field adapters keyed by the class name of the custom field type each one
	 *         adapts; where two adapt the same type, the last in key order wins
	 */
	public Map<String, IJEMHCustomFieldAdapter> getCustomFieldAdapterMap() {
		Map<String, IJEMHCustomFieldAdapter> ret = new LinkedHashMap<String, IJEMHCustomFieldAdapter>();
		for (JEMHCustomFieldAdapterModuleDescriptor aDescriptor : getDescriptors(JEMHCustomFieldAdapterModuleDescriptor.class, d -> 0)) {
			IJEMHCustomFieldAdapter adapter = aDescriptor.getModule();
			if (adapter != null) {
				ret.put(aDescriptor.getCustomFieldType(), adapter);
			}
		}
		return ret;
	}

	private <M, D extends AbstractModuleDescriptor<M>> List<M> getModules(Class<D> descriptorClass, ToIntFunction<D> weight) {
		List<M> ret = new ArrayList<M>();
		for (D aDescriptor : getDescriptors(descriptorClass, weight)) {
			M module = aDescriptor.getModule();
			if (module != null) {
				ret.add(module);
			}
		}
		return ret;
	}

	private <D extends AbstractModuleDescriptor<?>> List<D> getDescriptors(Class<D> descriptorClass, ToIntFunction<D> weight) {
		List<D> descriptors = new ArrayList<D>(fPluginAccessor.getEnabledModuleDescriptorsByClass(descriptorClass));
		descriptors.sort(Comparator.comparingInt(weight).thenComparing(D::getKey, String.CASE_INSENSITIVE_ORDER));
		return descriptors;
	}

}
