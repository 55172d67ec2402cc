package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * Alias section check in the configuration chain. It is built with the same four arguments as the
 * other section checks.
 */
public class AliasSectionCheck extends AbstractCheck {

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
	public AliasSectionCheck(IJEMHActiveObjectService aos, JiraDataAccessor jda, IAdviceStore store, ConfigurationBean config) {
		// Passes null up as the store rather than the given one. The base class allows a null
		// store, and this check adds no advice.
		super(aos, jda, null, config);
	}

	@Override
	public void validate() {
	}
}
