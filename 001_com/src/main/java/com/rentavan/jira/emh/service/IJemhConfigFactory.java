package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.util.List;
import java.util.Map;

import javax.mail.Message;

/**
 * EMH - Config Selection Interface "Factory"
 * 
 */

public interface IJemhConfigFactory {

	/**
	 * Returns a list, so more than one configuration can apply to a message. A failed selection
	 * surfaces as ConfigurationNotFoundException.
	 */
	List<IJEMHRuntimeConfig> getConfigurations(
			Map<String, String> hints,
			JEMHAuditEventEntity auditEntity,
			Message message,
			IJEMHInboundReport report) throws ConfigurationNotFoundException;

	/**
	 * Returns a IJEMHRuntimeConfig implementation object initialised to the
	 * supplied configId.
	 *
	 * @param configId The Id of the EMHConfigProfile to get a runtime config for
	 * @return An initialised IJEMHRuntimeConfig implementation.
	 */
	IJEMHRuntimeConfig getRuntimeConfigFor(int configId);
}
