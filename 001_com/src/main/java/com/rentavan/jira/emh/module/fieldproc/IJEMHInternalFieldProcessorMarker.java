package com.rentavan.jira.emh.module.fieldproc;

import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.module.InternalModuleMarker;

/**
 * Internal field processor marker
 */
public interface IJEMHInternalFieldProcessorMarker 
	extends IJEMHFieldProcessorKeys, IJEMHFieldProcessor, InternalModuleMarker {
}
