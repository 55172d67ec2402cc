/*
 * Adds one advice item when the configuration defines no message filters, and nothing otherwise.
 * The ConfigurationBean is kept in fConfig as well as passed to the base class. Any exception
 * while reading it, including the NullPointerException from a null filter list, goes to
 * handleException under the message-filter section.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.MsgFilterItemBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.List;

public class MessageFilterSectionCheck extends AbstractCheck {

	private ConfigurationBean fConfig;
	private static final String FILTER_SECTION = "advisory.section.msgfilter";

	public MessageFilterSectionCheck(IJEMHActiveObjectService aos,
			JiraDataAccessor jda, IAdviceStore store, ConfigurationBean config) {
		super(aos, jda, store, config);
		fConfig = config;
	}

	@Override
	public void validate() {
		try {
			List<MsgFilterItemBean> messageFilters = fConfig.getMessageFilters();
			if (messageFilters.isEmpty()) {
				final PieceOfAdvice a = new PieceOfAdvice();
				// Priority 1 here, where the other checks in this package use 3; this item also
				// sets no learn-more link.
				a.setPriority(1);
				a.setSummary(getI18nHelper().getText("advisory.nomsgfilter.summary"));
				a.setSection(getI18nHelper().getText(FILTER_SECTION));
				a.setImpact(getI18nHelper().getText("advisory.nomsgfilter.impact"));
				a.setNextSteps(getI18nHelper().getText("advisory.nomsgfilter.nextSteps"));
				addAdvice(a);
			}
		} catch (Exception ex) {
			handleException(FILTER_SECTION, ex);
		}
	}

}
