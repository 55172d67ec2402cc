package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.FieldProcessorItemBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.List;

public class DirectiveSectionCheck extends AbstractCheck {

	private final static String BASIC_NAME = IJEMHFieldProcessorKeys.AvailableProcessors.basic.name();
	/**
	 * Labels the section of error advice from validate. It is the same key used as the section of
	 * the normal advice.
	 */
	private static final String DIRECTIVE_SECTION = "advisory.section.email";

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
	public DirectiveSectionCheck(
		IJEMHActiveObjectService aos,
		JiraDataAccessor jda,
		IAdviceStore store,
		ConfigurationBean bean) {
		super(aos, jda, store, bean);
	}

	@Override
	public void validate() {
		try {
			checkDisabledDirectivesAndActiveFieldProcessors();
		} catch (Exception e) {
			handleException(DIRECTIVE_SECTION, e);
		}
	}

	/**
	 * If we have Field Processor items set up, then validate that the
	 * directives are enabled so that they actually work.
	 */
	private void checkDisabledDirectivesAndActiveFieldProcessors() {
		// Both values must be non-null. A null here, or a null processor name, is caught in
		// validate and reported as error advice.
		String behaviour = getConfig().getDirectiveProcessingBehaviour();
		List<FieldProcessorItemBean> enabledFieldProcessors = getConfig().getFieldProcessors();
		boolean hasDirectiveDrivenFieldProcessor = false;
		// An empty list leaves the flag false, so no advice is added. The loop stops at the first
		// processor that is not basic.
		for (FieldProcessorItemBean enabledFieldProcessor : enabledFieldProcessors) {
			String fpName = enabledFieldProcessor.getName();
			if (!fpName.equals(BASIC_NAME)) {
				/**
				 * Have a field processor that is not a basic to work with.
				 */
				hasDirectiveDrivenFieldProcessor = true;
				break;
			}
		}
		// Matched case-sensitively against "disabled", and any other value produces no advice.
		if (hasDirectiveDrivenFieldProcessor && behaviour.equals("disabled")) {
			/**
			 * Leave a trail of advice that user needs to follow
			 */
			PieceOfAdvice advice = new PieceOfAdvice();
			// Priority 1 lists this with the highest-importance advice.
			advice.setPriority(1);
			advice.setSummary(getI18nHelper().getText("advisory.directivesDisabled.summary"));
			advice.setSection(getI18nHelper().getText("advisory.section.email"));
			advice.setImpact(getI18nHelper().getText("advisory.directivesDisabled.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.directivesDisabled.nextSteps"));
			advice.setLearnMoreURL(DOCUMENTATION_URL);
			addAdvice(advice);
		}
	}
}
