package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Confirm that the character set running for the Java VM is UTF-8. If not,
 * throw a warning.
 */
public class CharacterEncodingCheck extends AbstractCheck {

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
	public CharacterEncodingCheck(IJEMHActiveObjectService aos, JiraDataAccessor jda, IAdviceStore store, ConfigurationBean bean) {
		super(aos, jda, store, bean);
	}

	@Override
	public void validate() {
		/**
		 * Check the default character set of the running java VM. If it is not
		 * UTF-8 then warn the user.
		 */
		if (Charset.defaultCharset() != StandardCharsets.UTF_8) {
			// Raised for any default charset other than UTF-8. Priority 3 places it after priority
			// 1 and 2 advice.
			PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.charset.summary"));
			advice.setSection(getI18nHelper().getText("advisory.section.java"));
			advice.setImpact(getI18nHelper().getText("advisory.charset.impact"));
			// The two extra arguments are the opening and closing link tags that the message text
			// wraps around its link.
			advice.setNextSteps(getI18nHelper().getText("advisory.charset.nextSteps", "<a href='https://vendor.example/wiki/x/EICjS'>", "</a>"));
			advice.setLearnMoreURL(DOCUMENTATION_URL);
			addAdvice(advice);
		}
	}
}
