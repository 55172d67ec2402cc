package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * Custom field section check in the configuration chain. It receives the shared advisor as its
 * store and the configuration to inspect.
 */
public class CustomFieldSectionCheck extends AbstractCheck {

	/**
	 * Constructor.
	 *
	 * @param aos
	 *            the AO component to give us hands into the AO layer.
	 * @param jda
	 *            to get access to the JIRA SPI.
	 * @param store
	 *            a reference to the store for finding the results
	 */
	public CustomFieldSectionCheck(IJEMHActiveObjectService aos, JiraDataAccessor jda, IAdviceStore store, ConfigurationBean bean) {
		super(aos, jda, store, bean);
	}

	@Override
	public void validate() {
	}
}
