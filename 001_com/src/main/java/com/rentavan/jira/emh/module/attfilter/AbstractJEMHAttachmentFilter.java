package com.rentavan.jira.emh.module.attfilter;

import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.module.AbstractBundledProvider;
import com.rentavan.jira.emh.module.InternalModuleMarker;

/**
 * This is the base for Attachment Filters, it provides default init, status and
 * usability so the subclassed methods can contain business logic only
 *
 */
public abstract class AbstractJEMHAttachmentFilter extends AbstractBundledProvider implements IJEMHAttachmentFilterProvider, InternalModuleMarker {

	/**
	 * Default setup does nothing and never throws, so filters with no setup needs can leave it
	 * alone.
	 */
	public void init() throws InitFailureException {
		// no-op
	}

	public String getStatus() {
		return "OK";
	}

	/**
	 * Always usable with status "OK"; a subclass with real readiness checks overrides this and
	 * getStatus together.
	 */
	public boolean isUsable() {
		return true;
	}

}
