package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks the whitelist section: every comma-separated entry of the sender whitelist, the sender
 * blacklist and the recipient blacklist must be a valid regular expression, as the configuration
 * form requires. An entry that is not (for example one from an imported profile) gets advice.
 */
public class WhitelistSectionCheck extends AbstractCheck {

	private static final String WHITELIST_SECTION = "advisory.section.whitelist";

	public WhitelistSectionCheck(IJEMHActiveObjectService aos,
			JiraDataAccessor jda, IAdviceStore store, ConfigurationBean bean) {
		super(aos, jda, store, bean);
	}

	@Override
	public void validate() {
		try {
			ConfigurationBean config = getConfig();
			checkRegexpList("whitelistSenders", config.getWhitelistSenders());
			checkRegexpList("blacklistSenders", config.getBlacklistSenders());
			checkRegexpList("blacklistRecipients", config.getBlacklistRecipients());
		} catch (Exception e) {
			handleException(WHITELIST_SECTION, e);
		}
	}

	private void checkRegexpList(String field, String entries) {
		if (entries == null) {
			return;
		}
		for (String entry : entries.split(",")) {
			try {
				Pattern.compile(entry);
			} catch (PatternSyntaxException pse) {
				PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(1);
				advice.setSummary(getI18nHelper().getText("advisory.whitelist.invalidRegexp.summary", field, entry));
				advice.setSection(getI18nHelper().getText(WHITELIST_SECTION));
				advice.setImpact(getI18nHelper().getText("advisory.whitelist.invalidRegexp.impact", pse.getDescription()));
				advice.setNextSteps(getI18nHelper().getText("advisory.whitelist.invalidRegexp.nextSteps"));
				advice.setLearnMoreURL(DOCUMENTATION_URL);
				addAdvice(advice);
			}
		}
	}
}
