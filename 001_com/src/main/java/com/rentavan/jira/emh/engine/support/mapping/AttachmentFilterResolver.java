/*
 * Turns a project mapping's comma-separated attachment-filter keys into the matching filter
 * providers from the module factory. The default mapping and the provider list are captured once
 * in the constructor and reused by every lookup.
 */
package com.rentavan.jira.emh.engine.support.mapping;

import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.module.JEMHModuleFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentFilterResolver {

	private List<ProjectMappingItemBean> fAllMappings = null;
	private ProjectMappingItemBean fDefaultMapping = null;
	private JEMHModuleFactory fModuleFactory;
	private List<IJEMHAttachmentFilterProvider> fAllFilters;
	
	public AttachmentFilterResolver(JEMHModuleFactory moduleFactory, List<ProjectMappingItemBean> projectMappings) {
		fModuleFactory = moduleFactory;
		fAllMappings = projectMappings;
		// Only the first mapping flagged as default is kept.
		if ((fAllMappings != null) && (!fAllMappings.isEmpty())) {
			for (ProjectMappingItemBean bean : projectMappings) {
				if (bean.isDefault()) {
					fDefaultMapping = bean;
					break;
				}
			}
		}
		// Without a factory the provider list stays null, and every lookup then returns the empty
		// list.
		fAllFilters = (fModuleFactory != null) ? fModuleFactory.getAttachmentFilterProviders() : null;
	}

	public List<IJEMHAttachmentFilterProvider> getAttachmentFilters(ProjectMappingItemBean targetMapping) {
		String csv = null;
		// A non-null target is used even when its CSV is null, so the default mapping is consulted
		// only when no target is passed.
		if (targetMapping != null) csv = targetMapping.getAttachmentFilters();
		else if (fDefaultMapping != null) csv = fDefaultMapping.getAttachmentFilters();
		return getAttachmentFiltersFor(csv); 
	}
	
	private List<IJEMHAttachmentFilterProvider> getAttachmentFiltersFor(String csv) {
		List<IJEMHAttachmentFilterProvider> ret;
		if ((csv != null) && (!csv.isEmpty()) && (fAllFilters != null) && (!fAllFilters.isEmpty())) {
			// Keys are not trimmed, so "a, b" looks up " b" and matches nothing. Unknown keys are
			// skipped.
			String[] keys = csv.split(",");
			ret = new ArrayList<IJEMHAttachmentFilterProvider>(keys.length);
			for (int i = 0; i < keys.length; i++) {
				for (IJEMHAttachmentFilterProvider aFilterProvider : fAllFilters) {
					// The result follows the CSV order, and a key listed twice adds its provider
					// twice.
					if (aFilterProvider.getKey().equals(keys[i])) {
						ret.add(aFilterProvider);
						break;
					}
				}
			}
		} else {
			// A shared immutable empty list is returned, so callers must not add to it.
			ret = Collections.emptyList();
		}
		return ret;
	}

}
