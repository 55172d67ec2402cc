/*
 * Inspects one email-handling configuration bean and records advisories for settings that are
 * missing, malformed or in conflict with each other. The checks cover catch addresses, forward
 * subject prefixes, pre-processing tasks, custom field references, HTML rendering options, cleanup
 * and delimiter expressions, and subject issue-key expressions. validate() is the single entry
 * point and runs every check in a fixed order inside one try block. Each check reads the shared
 * fConfig bean, looks up Jira custom fields or users where needed, and builds a PieceOfAdvice with
 * a priority and i18n text that it passes to addAdvice. No check returns a value.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.PreProcTaskItemBean;
import com.rentavan.jira.emh.engine.support.DataValidateUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.html.HTMLConversionManager;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates the email section of the configuration.
 */
public class EmailSectionCheck extends AbstractCheck {

	/**
	 * Only checkPreProcTasks reads this factory, to compare how many pre-processing tasks are
	 * configured against how many the module factory offers.
	 */
	private final JEMHModuleFactory fModuleFactory;

	/**
	 * This initializer runs after the superclass constructor returns, so it holds whatever
	 * getConfig() yields once super(aos, jda, store, bean) has run. Every check reads the
	 * configuration through this field.
	 */
	private ConfigurationBean fConfig = getConfig();

	/**
	 * get access to JIRA's custom field manager
	 */
	private CustomFieldManager fCfm = ComponentAccessor.getCustomFieldManager();

	/**
	 * This service resolves user keys from an email address for
	 * checkCatchEmailAddressIsNotJiraUser; it is fetched once per instance in the constructor.
	 */
	private final UserSearchService fUserSearchService;

	/**
	 * The constructor hands the active-object service, data accessor, advice store and
	 * configuration bean to AbstractCheck, then keeps the module factory and user search service
	 * for later checks.
	 */
	public EmailSectionCheck(final IJEMHActiveObjectService aos, final JiraDataAccessor jda,
			final IAdviceStore store,
			final ConfigurationBean bean, final JEMHModuleFactory moduleFactory) {
		super(aos, jda, store, bean);

		fModuleFactory = moduleFactory;
		this.fUserSearchService = ComponentAccessor.getUserSearchService();
	}

	/**
	 * This i18n key serves both as the section label on most advisories and as the section name
	 * passed to handleException when a check throws.
	 */
	private static final String EMAIL_SECTION = "advisory.section.email";

	/**
	 * Runs all email section checks.
	 */
	@Override
	public void validate() {
		// All checks share one try block, so an exception in any check (for example an unknown
		// enum name passed to valueOf, or an invalid regex in the forward-email match) skips every
		// check after it. Reordering these calls changes which advisories still appear when one
		// check fails.
		try {
			this.checkSubjectIssueKeyRegex();
			this.checkEmailSubPrefix();
			this.checkForEmailLoops();
			this.checkPreProcTasks();
			this.checkForInvalidCustomFields();
			this.checkForIgnoreCatchmailMismatch();
			this.checkBodyDelimiterRegexps();
			this.checkBodyCleanupRegexps();
			this.checkReferredCustomFields();
			this.checkForWildcardCatchmail();
			this.checkForHtmlRenderer();
			this.checkForAddresseeCfConflict();
			this.checkCatchEmailAddressIsNotJiraUser();
			this.checkCatchEmailsDontMatchForwardEmails();
			this.checkCatchEmailValidation();
		} catch (final Exception e) {
			// Any failure is reported against the email section rather than propagated, so
			// validate() itself completes normally.
			handleException(EMAIL_SECTION, e);
		}
	}

	/**
	 * Check catch emails and discover invalid email addresses
	 */

	public void checkCatchEmailValidation() {

		// Each catch address bean is validated on its own, and each bean yields at most one
		// advisory listing all of its bad entries.
		List<CatchAddressBean> catchAddressBeans = fConfig.getCatchAddresses();

		for (CatchAddressBean bean : catchAddressBeans) {

			// This list is created fresh for each bean, so invalid entries from one bean never
			// show up in another bean's advisory.
			List<String> notValidCatchEmails = new ArrayList<String>();
			String catchEmailValues = bean.getValue();
			if (StringUtils.isNotEmpty(catchEmailValues)) {

				// A bean value may hold several comma-separated entries, and each is trimmed
				// before testing. For example, " a, b " gives the entries "a" and "b".
				for (String catchEmailValue : catchEmailValues.trim().split(",")) {

					String clearCatchEmailValue = catchEmailValue.trim();

					// Check if catch email is valid (depending on
					// regex/plain)
					// A catch email is valid, if it is one of the following
					// criteria:
					// - catch email is of type plain and is a valid
					// Internet Address
					// - catch email is of type regex and is a valid regex

					boolean isValid = isValidCatchEmail(clearCatchEmailValue, bean.isRegex(), bean.isPlain());
					if (!isValid) {
						notValidCatchEmails.add(clearCatchEmailValue);
					}
				}

				// An advisory is raised only when at least one entry failed. A bean with a null or
				// empty value is skipped by the isNotEmpty test above.
				if (!notValidCatchEmails.isEmpty()) {

					StringBuilder concatCatchEmails = new StringBuilder();

					// The loop joins the invalid entries with ", " and adds no separator after the
					// last one. For example, the entries x and y become "x, y".
					Iterator<String> it = notValidCatchEmails.iterator();
					while (it.hasNext()) {
						concatCatchEmails.append(it.next());
						if (it.hasNext()) {
							concatCatchEmails.append(", ");
						}
					}

					// The summary carries both the whole trimmed bean value and the joined invalid
					// entries, so the user sees which parts of a multi-entry value failed.
					// Priority 1 is used here.
					PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(1);
					advice.setSummary(
							getI18nHelper().getText("advisory.catchemail.validation.summary", catchEmailValues.trim(),
									concatCatchEmails.toString()));
					advice.setSection(getI18nHelper().getText("advisory.catchemail.validation.section"));
					advice.setImpact(getI18nHelper().getText("advisory.catchemail.validation.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.catchemail.validation.nextSteps"));
					addAdvice(advice);
				}
			}
		}

	}

	/**
	 * An entry passes if it passes whichever tests its flags enable: the regex test when isRegex
	 * is set and the address test when isPlain is set. With both flags set, passing either test is
	 * enough. With neither flag set, the result is false and the entry is reported as invalid.
	 */
	private boolean isValidCatchEmail(String catchEmailValue, boolean isRegex, boolean isPlain) {

		boolean isValidRegex = false;
		boolean isValidPlain = false;

		if (isRegex) {
			isValidRegex = DataValidateUtils.isValidRegExp(catchEmailValue);
		}

		if (isPlain) {
			isValidPlain = DataValidateUtils.isValidInternetAddress(catchEmailValue);
		}

		return isValidRegex || isValidPlain;
	}

	/**
	 * Warn when a plain catch email address belongs to a Jira user.
	 */
	private void checkCatchEmailAddressIsNotJiraUser() {
		// Unlike checkCatchEmailValidation, this check tolerates a null catch address list and
		// simply returns.
		List<CatchAddressBean> catchAddressValues = fConfig.getCatchAddresses();

		if (catchAddressValues == null) {
			return;
		}

		// Only plain beans with a non-null value are looked up, because a regex value is a pattern
		// rather than an address and cannot be matched against user emails.
		for (CatchAddressBean catchEmail : catchAddressValues) {

			/*
			 * there is no need to validate if it's a null value
			 */
			if (!catchEmail.isPlain() || catchEmail.getValue() == null) {
				continue;
			}

			createAdvisory(catchEmail);
		}
	}

	private void createAdvisory(CatchAddressBean catchEmail) {
		String value = catchEmail.getValue();
		// The bean's whole value is passed to the user search as one string. It is not split on
		// commas the way checkCatchEmailValidation splits it.
		Iterable<String> userKeysByEmail = this.fUserSearchService.findUserKeysByEmail(value);
		// One advisory is added for each non-null user key returned. An address shared by two
		// users therefore produces two identical priority-3 advisories.
		for (String userKey : userKeysByEmail) {
			if (userKey != null) {
				PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.catchemail.ensure.not.jira.user.summary", value));
				advice.setSection(getI18nHelper().getText("advisory.catchemail.ensure.not.jira.user.section"));
				advice.setImpact(getI18nHelper().getText("advisory.catchemail.ensure.not.jira.user.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.catchemail.ensure.not.jira.user.nextSteps"));
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
			}
		}

	}

	/**
	 * Warn when reply prefixes ("RE:", "AW:", "REF:") are configured as
	 * forward subject prefixes.
	 */
	private void checkEmailSubPrefix() {
		// The configured prefixes are lower-cased and searched as a substring, so "Re:", "RE:" and
		// "re:" all count. Each of the three tests is independent, so one setting can produce up
		// to three advisories.
		if (fConfig.getForwardSubjectPrefixes() != null) {
			if (fConfig.getForwardSubjectPrefixes().toLowerCase().contains("re:")) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.forwardSubjectPrefix.summary", "RE:"));
				advice.setSection(getI18nHelper().getText("advisory.forwardSubjectPrefix.section"));
				advice.setImpact(getI18nHelper().getText("advisory.forwardSubjectPrefix.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.forwardSubjectPrefix.nextSteps", "RE:"));
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
			}
			if (fConfig.getForwardSubjectPrefixes().toLowerCase().contains("aw:")) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.forwardSubjectPrefix.summary", "AW:"));
				advice.setSection(getI18nHelper().getText("advisory.forwardSubjectPrefix.section"));
				advice.setImpact(getI18nHelper().getText("advisory.forwardSubjectPrefix.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.forwardSubjectPrefix.nextSteps", "AW:"));
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
			}
			if (fConfig.getForwardSubjectPrefixes().toLowerCase().contains("ref:")) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.forwardSubjectPrefix.summary", "REF:"));
				advice.setSection(getI18nHelper().getText("advisory.forwardSubjectPrefix.section"));
				advice.setImpact(getI18nHelper().getText("advisory.forwardSubjectPrefix.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.forwardSubjectPrefix.nextSteps", "REF:"));
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
			}
		}
	}

	/**
	 * scenario in question here is users setting 'Use Reprocessed Message' but
	 * not having auditing for reprocess enabled (and thus having that feature
	 * not work at all).
	 */
	private void checkPreProcTasks() {
		// The three branches below are exclusive and are tested in order. Only the first matching
		// condition produces an advisory.
		final boolean isEnabled = fConfig.isUseReprocessedMessage();
		// The auditing flag is read live from the active-objects audit configuration on every
		// call, not taken from the configuration bean.
		final boolean auditingEnabled = getActiveObjects().getAuditConfigEntity().getAuditingEnabled();
		List<PreProcTaskItemBean> preProcTasks = new ArrayList<PreProcTaskItemBean>();

		// The empty list stays in place when the bean has no tasks, so the size comparison in the
		// last branch sees zero rather than null.
		if (fConfig.getPreProcTasks() != null) {
			preProcTasks = fConfig.getPreProcTasks();
		}

		final boolean tasksDefined = ((preProcTasks == null) || (preProcTasks.isEmpty()));

		// Reusing reprocessed messages depends on auditing. With reuse enabled and auditing off,
		// the priority-3 advisory fires, and both flag values are passed into the summary as
		// "true" or "false" strings.
		if ((!auditingEnabled) && isEnabled) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.preProcTasksNotUsable.summary", (auditingEnabled + ""),
					(isEnabled + "")));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.preProcTasksNotUsable.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.preProcTasksNotUsable.nextSteps"));
			addAdvice(advice);
		} else if (!isEnabled && !tasksDefined) {
			// This branch is reached when reuse of reprocessed messages is off and the configured
			// task list is not empty. It produces a priority-2 advisory.
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(2);
			advice.setSummary(getI18nHelper().getText("advisory.tasks.defined.noreprocess.summary"));
			advice.setSection(getI18nHelper().getText("advisory.tasks.defined.noreprocess.section"));
			advice.setImpact(getI18nHelper().getText("advisory.tasks.defined.noreprocess.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.tasks.defined.noreprocess.nextSteps"));
			addAdvice(advice);
		}
		// all pre-processing tasks are enabled
		else if (((preProcTasks != null)
				&& (fModuleFactory.getMailHeaderPreProcTasks() != null))
				&& (preProcTasks.size() == fModuleFactory.getMailHeaderPreProcTasks().size())) {
			// This branch fires when the configured task count equals the module factory's count.
			// For example, 4 configured tasks against 4 available gives a priority-1 advisory.
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(1);
			advice.setSummary(getI18nHelper().getText("advisory.preproctasks.all.enabled.summary",
					(auditingEnabled + ""),
					(isEnabled + "")));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.preproctasks.all.enabled.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.preproctasks.all.enabled.nextSteps"));
			addAdvice(advice);
		}
	}

	/**
	 * Check if they're going too far trying to cleanup their emails
	 */
	private void checkBodyCleanupRegexps() {
		// The test below is a plain substring match on the whole setting, so any expression
		// containing ".*", such as "^--.*$", triggers the advisory, not only a bare ".*".
		String bodyCleanupRegexps = fConfig.getBodyCleanupRegexps();

		/**
		 * checking for a situation where a user sets their body cleanup
		 * expression to .* (which removes !everything!)
		 */
		if ((bodyCleanupRegexps != null) && (bodyCleanupRegexps.contains(".*"))) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.bodyCleanupContainsDotStar.summary"));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.bodyCleanupContainsDotStar.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.bodyCleanupContainsDotStar.nextSteps"));
			addAdvice(advice);
		}
	}

	/**
	 * Check if the custom fields are valid types the post-process handler can
	 * handle.
	 */
	private void checkForInvalidCustomFields() {
		// Let's assume a nulls etc. will not have been validated... won't hurt
		// to be safe.
		final String assignJiraUsersEmail = fConfig.getAssignJiraUserEmailCF();
		// These four setting values are looked up through getCustomField, which records a
		// "missing" advisory itself. The CC field is looked up directly further down with its own
		// missing-field text.
		final String assignJiraUsersName = fConfig.getAssignJiraUserNameCF();
		final String assignNonJiraUsersEmail = fConfig.getAssignNonJiraUserEmailCF();
		final String assignNonJiraUsersPersonal = fConfig.getAssignNonJiraUserNameCF();
		final String ccSpecifically = fConfig.getCCEmailAddressesCF();
		// This variable is reused for each field's type. Each block assigns it before use, so no
		// type leaks between blocks.
		CustomFieldType cft;

		// A null setting means the feature is unused, so no lookup or advisory happens. The same
		// rule holds for each block below.
		if (assignJiraUsersEmail != null) {
			// The lookup returns null after it has already added a missing-field advisory, so the
			// type test runs only for fields that exist.
			CustomField cf = getCustomField(assignJiraUsersEmail, "advisory.assignJiraUsersEmailMissing");
			if (cf != null) {
				cft = cf.getCustomFieldType();

				// An instanceof test also accepts subclasses of RenderableTextCFType. The advisory
				// names the field's actual type name so the user can see what was found.
				if (!(cft instanceof RenderableTextCFType)) {
					final PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(3);
					advice.setSummary(getI18nHelper().getText("advisory.assignJiraUsersEmailWrongType.summary",
							assignJiraUsersEmail, cft.getName()));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.assignJiraUsersEmailWrongType.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.assignJiraUsersEmailWrongType.nextSteps"));
					addAdvice(advice);
				}
			}
		}

		if (assignJiraUsersName != null) {
			CustomField cf = getCustomField(assignJiraUsersName, "advisory.assignJiraUsersNameMissing");
			if (cf != null) {
				cft = cf.getCustomFieldType();

				/*
				 * need to handle single and multi user fields.
				 */
				if ((!(cft instanceof MultiUserCFType)) && (!(cft instanceof UserCFType))) {
					// The user-name field accepts both single-user and multi-user custom field
					// types, and any other type is reported at priority 3.
					final PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(3);
					advice.setSummary(getI18nHelper().getText("advisory.assignJiraUsersNameWrongType.summary",
							assignJiraUsersName, cft.getName()));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.assignJiraUsersNameWrongType.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.assignJiraUsersNameWrongType.nextSteps"));
					addAdvice(advice);
				}
			}
		}

		if (assignNonJiraUsersEmail != null) {
			CustomField cf = getCustomField(assignNonJiraUsersEmail, "advisory.assignNonJiraUsersEmailMissing");
			if (cf != null) {
				cft = cf.getCustomFieldType();

				if (!(cft instanceof RenderableTextCFType)) {
					final PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(3);
					advice.setSummary(getI18nHelper().getText("advisory.assignNonJiraUsersEmailWrongType.summary",
							assignNonJiraUsersEmail, cft.getName()));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.assignNonJiraUsersEmailWrongType.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.assignNonJiraUsersEmailWrongType.nextSteps"));
					addAdvice(advice);
				}
			}
		}

		if (assignNonJiraUsersPersonal != null) {
			// This key prefix produces the summary, impact and next-steps keys for a missing
			// non-Jira personal-name field.
			CustomField cf = getCustomField(assignNonJiraUsersPersonal, "advisory.assignNonJiraUsersPersonal");
			if (cf != null) {
				cft = cf.getCustomFieldType();

				if (!(cft instanceof RenderableTextCFType)) {
					final PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(3);
					advice.setSummary(getI18nHelper().getText("advisory.assignNonJiraUsersPersonalWrongType.summary",
							assignNonJiraUsersPersonal, cft.getName()));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.assignNonJiraUsersPersonalWrongType.impact"));
					advice.setNextSteps(
							getI18nHelper().getText("advisory.assignNonJiraUsersPersonalWrongType.nextSteps"));
					addAdvice(advice);
				}
			}
		}

		if (ccSpecifically != null) {
			// The CC field is resolved by name or id like the fields above, but a missing CC field
			// is reported at priority 3 instead of the priority 2 used by getCustomField.
			CustomField cf = getAccessor().getCustomFieldByNameOrId(ccSpecifically);
			if (cf == null) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.ccUsersCustomFieldMissing.summary", ccSpecifically));
				advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
				advice.setImpact(getI18nHelper().getText("advisory.ccUsersCustomFieldMissing.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.ccUsersCustomFieldMissing.nextSteps"));
				addAdvice(advice);
			} else {
				cft = cf.getCustomFieldType();

				if (!(cft instanceof RenderableTextCFType)) {
					final PieceOfAdvice advice = new PieceOfAdvice();

					advice.setPriority(3);
					advice.setSummary(getI18nHelper().getText("advisory.ccUsersCustomFieldWrongType.summary",
							ccSpecifically, cft.getName()));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.ccUsersCustomFieldWrongType.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.ccUsersCustomFieldWrongType.nextSteps"));
					addAdvice(advice);
				}
			}
		}
	}

	/**
	 * The lookup goes through the data accessor by name or id. The i18n prefix is expanded into
	 * three keys; for example, "advisory.assignJiraUsersNameMissing" gives ".summary", ".impact"
	 * and ".nextSteps" under that prefix.
	 */
	private CustomField getCustomField(String cfNameOrId, String i18nPrefix) {
		/*
		 * if the field is gone, then lots of things will be broked.
		 */
		CustomField cf = getAccessor().getCustomFieldByNameOrId(cfNameOrId);
		// The advisory is recorded here rather than by the caller, so callers must only handle the
		// null return and must not report the missing field again.
		if (cf == null) {
			PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(2);
			advice.setSummary(getI18nHelper().getText(i18nPrefix + ".summary", cfNameOrId));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText(i18nPrefix + ".impact"));
			advice.setNextSteps(getI18nHelper().getText(i18nPrefix + ".nextSteps"));
			addAdvice(advice);
		}
		// The method returns null when the field is missing, and callers test for that before
		// reading the field type.
		return cf;
	}

	/**
	 * check to ensure that if they have rich formats set, a rich HTML
	 * extraction method is selected
	 */
	private void checkForHtmlRenderer() {

		// Inline images count as enabled only for the fullSize and thumbnail handling values. A
		// null setting counts as disabled. A non-null name that is not a constant makes
		// Enum.valueOf throw IllegalArgumentException, which ends the remaining checks through
		// validate's catch.
		final boolean inlineImagesEnabled = (fConfig.getHtmlImageHandling() != null)
				&& ((IJEMHDataTypes.HtmlImageHandling
						.valueOf(fConfig.getHtmlImageHandling()).equals(IJEMHDataTypes.HtmlImageHandling.fullSize))
						|| (IJEMHDataTypes.HtmlImageHandling
								.valueOf(fConfig.getHtmlImageHandling()).equals(IJEMHDataTypes.HtmlImageHandling.thumbnail)));

		// Any heading level other than none counts as a rich option.
		final boolean isHeadingLevelEnabled = (fConfig.getHtmlHeadingEnabledLevel() != null)
				&& (!IJEMHDataTypes.HtmlHeadingLevel
						.valueOf(fConfig.getHtmlHeadingEnabledLevel()).equals(IJEMHDataTypes.HtmlHeadingLevel.none));

		final String hrTagHandling = fConfig.getHtmlHrTagHandling();
		// A horizontal-rule setting counts as enabled for either the withNoWhitespace or the
		// withWhitespace value.
		final boolean hrTagEnabled = hrTagHandling != null && (IJEMHDataTypes.HtmlHrTagHandling
				.valueOf(hrTagHandling).equals(IJEMHDataTypes.HtmlHrTagHandling.withNoWhitespace)
				|| IJEMHDataTypes.HtmlHrTagHandling
						.valueOf(hrTagHandling)
						.equals(IJEMHDataTypes.HtmlHrTagHandling.withWhitespace));

		final String preTagHandling = fConfig.getHtmlPreTagHandling();
		final boolean preTagEnabled = preTagHandling != null
				&& IJEMHDataTypes.HtmlPreTagHandling
						.valueOf(preTagHandling)
						.equals(IJEMHDataTypes.HtmlPreTagHandling.noformat);

		final String blockQuoteHandling = fConfig.getHtmlBlkQtTagHandling();
		final boolean blockquoteEnabled = blockQuoteHandling != null
				&& IJEMHDataTypes.HtmlBlkQtTagHandling
						.valueOf(blockQuoteHandling)
						.equals(IJEMHDataTypes.HtmlBlkQtTagHandling.quoted);

		final String codeTagHandling = fConfig.getHtmlCodeTagHandling();
		final boolean codeEnabled = codeTagHandling != null && !(IJEMHDataTypes.HtmlCodeTagHandling
				.valueOf(codeTagHandling).equals(IJEMHDataTypes.HtmlCodeTagHandling.none));

		final String htmlExtractMethod = fConfig.getHtmlExtractMethod();
		// Only the standard and STANDARD_V2 converter names count as a rich extraction method,
		// compared by exact, case-sensitive string equality. A null method counts as not rich.
		final boolean richFormatSelected = (htmlExtractMethod != null)
				&& ((htmlExtractMethod.equals(HTMLConversionManager.HTML_Converter.standard.name()))
						|| (htmlExtractMethod.equals(HTMLConversionManager.HTML_Converter.STANDARD_V2.name())));

		final String divTagWhitespaceHandling = fConfig.getHtmlDivTagHandling();
		// Each of the six tag-whitespace flags is true only when its setting is non-null and not
		// none. These flags feed both checks below.
		final boolean divTagWhitespace = divTagWhitespaceHandling != null && !IJEMHDataTypes.HtmlNewlineOption
				.valueOf(divTagWhitespaceHandling).equals(IJEMHDataTypes.HtmlNewlineOption.none);

		final String spanTagWhitespaceHandling = fConfig.getHtmlSpanTagHandling();
		final boolean spanTagWhitespace = spanTagWhitespaceHandling != null && !IJEMHDataTypes.HtmlNewlineOption
				.valueOf(spanTagWhitespaceHandling).equals(IJEMHDataTypes.HtmlNewlineOption.none);

		final String brWhitespaceTagHandling = fConfig.getHtmlBreakTagHandling();
		// Break tags use their own option enum, whose none constant is compared here.
		final boolean brTagWhitespace = brWhitespaceTagHandling != null && !IJEMHDataTypes.HtmlNewlineWikiBreakOption
				.valueOf(brWhitespaceTagHandling)
				.equals(IJEMHDataTypes.HtmlNewlineWikiBreakOption.none);

		final String imgTagWhitespaceHandling = fConfig.getHtmlImgTagHandling();
		final boolean imgTagWhitespace = imgTagWhitespaceHandling != null && !IJEMHDataTypes.HtmlNewlineOption
				.valueOf(imgTagWhitespaceHandling).equals(IJEMHDataTypes.HtmlNewlineOption.none);

		final String paraTagWhitespaceHandling = fConfig.getHtmlParaTagHandling();
		final boolean paraTagWhitespace = paraTagWhitespaceHandling != null && !IJEMHDataTypes.HtmlNewlineOption
				.valueOf(paraTagWhitespaceHandling).equals(IJEMHDataTypes.HtmlNewlineOption.none);

		final String tableTagWhitespaceHandling = fConfig.getHtmlTableTagHandling();
		final boolean tableTagWhitespace = tableTagWhitespaceHandling != null && !IJEMHDataTypes.HtmlNewlineOption
				.valueOf(tableTagWhitespaceHandling).equals(IJEMHDataTypes.HtmlNewlineOption.none);

		// The rich-format check runs first, then the whitespace check. The two are independent, so
		// one configuration can receive both advisories.
		richFormatSelectedCheck(inlineImagesEnabled, isHeadingLevelEnabled, hrTagEnabled, preTagEnabled,
				blockquoteEnabled, codeEnabled, divTagWhitespace, spanTagWhitespace, brTagWhitespace,
				imgTagWhitespace,
				paraTagWhitespace, tableTagWhitespace, htmlExtractMethod, richFormatSelected);

		// This runs whatever extraction method is selected, so it can fire even when the
		// rich-format check stays silent.
		whiteSpaceNotSetCheck(divTagWhitespace, spanTagWhitespace, brTagWhitespace, imgTagWhitespace, paraTagWhitespace,
				tableTagWhitespace);
	}

	/**
	 * Warn when rich HTML options are set but a non-rich extraction method is
	 * selected.
	 */
	private void richFormatSelectedCheck(final boolean inlineImagesEnabled, final boolean isHeadingLevelEnabled,
			final boolean hrTagEnabled, final boolean preTagEnabled, final boolean blockquoteEnabled,
			final boolean codeEnabled,
			final boolean divTagWhitespace, final boolean spanTagWhitespace, final boolean brTagWhitespace,
			final boolean imgTagWhitespace,
			final boolean paraTagWhitespace, final boolean tableTagWhitespace, final String htmlExtractMethod,
			final boolean richFormatSelected) {

		// Example: with a non-rich method selected and only the code-tag handling set to anything
		// but none, the advisory fires and names the selected method.
		if (!richFormatSelected && (inlineImagesEnabled || isHeadingLevelEnabled
				|| hrTagEnabled || preTagEnabled || blockquoteEnabled || codeEnabled || divTagWhitespace
				|| spanTagWhitespace || brTagWhitespace || imgTagWhitespace || paraTagWhitespace
				|| tableTagWhitespace)) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.wrongRendererForRichHtml.summary", htmlExtractMethod));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.wrongRendererForRichHtml.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.wrongRendererForRichHtml.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
	}

	/**
	 * Check if at least one whitespace had been set.
	 */
	private void whiteSpaceNotSetCheck(final boolean divTagWhitespace, final boolean spanTagWhitespace,
			final boolean brTagWhitespace, final boolean imgTagWhitespace,
			final boolean paraTagWhitespace, final boolean tableTagWhiteSpace) {

		// The advisory fires only when all six whitespace options are off, with a null setting
		// counting as off. Turning on any one of them is enough to silence it.
		final boolean whitespaceNotSet = !divTagWhitespace && !spanTagWhitespace && !brTagWhitespace
				&& !imgTagWhitespace
				&& !paraTagWhitespace && !tableTagWhiteSpace;
		if (whitespaceNotSet) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.whitespaceNotSet.summary"));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.whitespaceNotSet.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.whitespaceNotSet.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
	}

	/**
	 * Check if the non-catchmail match action is set to ignore.
	 */
	private void checkForIgnoreCatchmailMismatch() {
		// A null action is skipped. A non-null action that is not a NonCatchMailHandling constant
		// makes valueOf throw, which ends the remaining checks.
		if (fConfig.getNonCatchmailMatchAction() != null) {
			final String action = fConfig.getNonCatchmailMatchAction();
			// Only the ignore value triggers the advisory.
			if (IJEMHDataTypes.NonCatchMailHandling
					.valueOf(action).equals(IJEMHDataTypes.NonCatchMailHandling.ignore)) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.nonCatchmailMatchIsIgnore.summary"));
				advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
				advice.setImpact(getI18nHelper().getText("advisory.nonCatchmailMatchIsIgnore.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.nonCatchmailMatchIsIgnore.nextSteps"));
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
			}
		}
	}

	/**
	 * Check if they have wildcard names for catch mail. Bad because it means
	 * anyone can send to JIRA.
	 */
	private void checkForWildcardCatchmail() {
		// Each regex catch address that matches the wildcard test adds its own priority-2
		// advisory, so several wildcard entries give several advisories.
		if (fConfig.getCatchAddresses() != null) {
			for (final CatchAddressBean entity : fConfig.getCatchAddresses()) {
				// This is a literal text test on the pattern string, not a regex evaluation. A
				// value starting with ".*@" (any local part) or ending with "@.*" (any domain)
				// matches, and plain beans are never tested.
				if (entity.isRegex() && ((entity.getValue().startsWith(".*@")) || (entity.getValue().endsWith("@.*")))) {
					final PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(2);
					advice.setSummary(getI18nHelper().getText("advisory.wildcardCatchmail.summary"));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.wildcardCatchmail.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.wildcardCatchmail.nextSteps"));
					advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
					addAdvice(advice);
				}
			}
		}
	}

	/**
	 * Check to see if the custom fields referred to via Issue Creation actually
	 * exist in the JIRA database.
	 */
	private void checkReferredCustomFields() {
		// These lookups go through the custom field manager by the stored id string.
		// checkForInvalidCustomFields resolves the same settings by name or id through the data
		// accessor, so one missing field can be reported by both checks.
		if ((fConfig.getAssignJiraUserEmailCF() != null)
				&& (fCfm.getCustomFieldObject(fConfig.getAssignJiraUserEmailCF()) == null)) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(
					getI18nHelper().getText("advisory.assignJiraUserEmailCF.summary", fConfig.getAssignJiraUserEmailCF()));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.assignJiraUserEmailCF.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.assignJiraUserEmailCF.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
		if ((fConfig.getAssignJiraUserNameCF() != null)
				&& (fCfm.getCustomFieldObject(fConfig.getAssignJiraUserNameCF()) == null)) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(
					getI18nHelper().getText("advisory.assignJiraUserNameCF.summary", fConfig.getAssignJiraUserNameCF()));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.assignJiraUserNameCF.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.assignJiraUserNameCF.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}

		if ((fConfig.getAssignNonJiraUserEmailCF() != null)
				&& (fCfm.getCustomFieldObject(fConfig.getAssignNonJiraUserEmailCF()) == null)) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.assignNonJiraUserEmailCF.summary",
					fConfig.getAssignNonJiraUserEmailCF()));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.assignNonJiraUserEmailCF.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.assignNonJiraUserEmailCF.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
		if ((fConfig.getAssignNonJiraUserNameCF() != null)
				&& (fCfm.getCustomFieldObject(fConfig.getAssignNonJiraUserNameCF()) == null)) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.assignNonJiraUserNameCF.summary",
					fConfig.getAssignNonJiraUserNameCF()));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.assignNonJiraUserNameCF.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.assignNonJiraUserNameCF.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}

		// The two CC-handling lookups run between the assignee checks and the sent-date check.
		// Each adds its own advisory when its field is missing.
		ccHandlingJiraUsersCFAdvisory();

		ccHandlingNonJiraUsersCFAdvisory();

		// The sent-date field is checked only when configured, and only for existence, not for its
		// type.
		if ((fConfig.getEmailSentDateCF() != null)
				&& (fCfm.getCustomFieldObject(fConfig.getEmailSentDateCF()) == null)) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.emailSentDateCF.missing.summary",
					fConfig.getEmailSentDateCF()));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.emailSentDateCF.missing.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.emailSentDateCF.missing.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}

		// The sender-domain field sits inside the auto-label configuration, so the outer null test
		// guards against a configuration without auto-labelling.
		if ((fConfig.getAutoLabelConfig() != null) && (fConfig.getAutoLabelConfig().getSenderDomainCf() != null)) {
			if (fCfm.getCustomFieldObject(fConfig.getAutoLabelConfig().getSenderDomainCf()) == null) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.senderDomainCF.missing.summary",
						fConfig.getAutoLabelConfig().getSenderDomainCf()));
				advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
				advice.setImpact(getI18nHelper().getText("advisory.senderDomainCF.missing.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.senderDomainCF.missing.nextSteps"));
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
			}
		}
		// These two helpers run last and finish the custom-field reference checks.
		threadMatchRejectFromSrcAdvisory();
		customFieldAdvisoryCheck();
	}

	/**
	 * Either of the two addressee custom field settings counts as a reference. Handling counts as
	 * including custom fields only when one comma-separated part of the CC handling setting equals
	 * "toCustomField".
	 */
	private void customFieldAdvisoryCheck() {
		/*
		 * If addressee processing custom fields are referred to, but handling
		 * is set to not use custom fields at all, then that's just broken.
		 * Therefore, give user a hint.
		 */
		boolean addresseeProcessingCustomFieldsReferred = (fConfig.getCCHandlingNonJiraUsersCF() != null)
				|| (fConfig.getCCHandlingJiraUsersCF() != null);

		// This stays false when the CC handling setting is null, so referenced fields with no
		// handling configured still produce the advisory.
		boolean handlingIncludeCustomField = false;
		if (fConfig.getCCHandling() != null) {

			// The parts are compared untrimmed and case-sensitively. For example,
			// "toIssue,toCustomField" matches on its second part.
			String[] handling = fConfig.getCCHandling().split(",");
			boolean matched = false;
			for (String handlingPart : handling) {

				if (handlingPart.equals("toCustomField")) {
					matched = true;
					break;
				}
			}

			if (matched) {
				handlingIncludeCustomField = true;
			}
		}

		// The advisory fires only when fields are referenced but no handling part routes
		// addressees to a custom field.
		if (addresseeProcessingCustomFieldsReferred && !handlingIncludeCustomField) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.ccHandlingNotSet.summary"));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.ccHandlingNotSet.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.ccHandlingNotSet.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
	}

	/**
	 * When thread matches are rejected based on an issue custom field, check
	 * that the sender custom field is set and exists.
	 */
	private void threadMatchRejectFromSrcAdvisory() {
		// The sender field is checked only when thread matches are rejected by source and that
		// source is the issue custom field.
		if (fConfig.getThreadMatchRejectFromSrc() != null) {
			if (fConfig.getThreadMatchRejectFromSrc()
					.equals(IJEMHDataTypes.ThreadMatchRejectFromSource.issueCustomField.name())) {
				/*
				 * zero means no field has been selected.
				 */
				if (fConfig.getThreadRejectSenderCfId().equals("0")) {
					// The id "0" is the marker for no selection and is reported as a
					// required-but-unset field. Any other id goes on to the existence lookup
					// below.
					final PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(3);
					advice.setSummary(getI18nHelper().getText("advisory.threadRejectSenderCF.required.summary",
							String.valueOf(fConfig.getThreadRejectSenderCfId())));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.threadRejectSenderCF.required.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.threadRejectSenderCF.required.nextSteps"));
					advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
					addAdvice(advice);
				}
				/*
				 * is it valid?
				 */
				else if (fCfm.getCustomFieldObject(fConfig.getThreadRejectSenderCfId()) == null) {
					// A non-zero id that the custom field manager cannot resolve is reported as
					// not found, with the id included in the summary.
					final PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(3);
					advice.setSummary(getI18nHelper().getText("advisory.threadRejectSenderCF.notFound.summary",
							String.valueOf(fConfig.getThreadRejectSenderCfId())));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.threadRejectSenderCF.notFound.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.threadRejectSenderCF.notFound.nextSteps"));
					advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
					addAdvice(advice);
				}
			}
		}
	}

	/**
	 * check to see if the configured field exists and if not, lest the user
	 * know it is gone
	 */
	private void ccHandlingJiraUsersCFAdvisory() {
		// check to see if that custom field exists at all
		if ((fConfig.getCCHandlingJiraUsersCF() != null)
				&& (fCfm.getCustomFieldObject(fConfig.getCCHandlingJiraUsersCF()) == null)) {
			// Only existence is checked for the Jira-user CC field. Its type is not checked.
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(3);
			advice.setSummary(getI18nHelper().getText("advisory.ccHandlingJiraUsersCF.summary",
					fConfig.getCCHandlingJiraUsersCF()));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.ccHandlingJiraUsersCF.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.ccHandlingJiraUsersCF.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
	}

	/**
	 * check to see if the configured field exists and if not, lest the user
	 * know it is gone
	 */
	private void ccHandlingNonJiraUsersCFAdvisory() {

		// check to see if that custom field exists at all
		if (fConfig.getCCHandlingNonJiraUsersCF() != null) {
			// The non-Jira CC field gets a second test: when the field exists, it must be a text
			// area field.
			CustomField cf = fCfm.getCustomFieldObject(fConfig.getCCHandlingNonJiraUsersCF());
			if (cf == null) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.ccHandlingNonJiraUsersCF.summary",
						fConfig.getCCHandlingNonJiraUsersCF()));
				advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
				advice.setImpact(getI18nHelper().getText("advisory.ccHandlingNonJiraUsersCF.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.ccHandlingNonJiraUsersCF.nextSteps"));
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
			}
			// check if ti's the right kind of field!
			else {
				// The wrong-type advisory passes the type's key rather than its display name and
				// uses priority 1, unlike the priority-3 type advisories earlier in this class.
				CustomFieldType cfType = cf.getCustomFieldType();
				if (!(cfType instanceof TextAreaCFType)) {
					final PieceOfAdvice advice = new PieceOfAdvice();
					advice.setPriority(1);
					advice.setSummary(getI18nHelper().getText("advisory.ccHandlingNonJiraUsersCFWrongType.summary",
							fConfig.getCCHandlingNonJiraUsersCF(), cfType.getKey()));
					advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
					advice.setImpact(getI18nHelper().getText("advisory.ccHandlingNonJiraUsersCFWrongType.impact"));
					advice.setNextSteps(getI18nHelper().getText("advisory.ccHandlingNonJiraUsersCFWrongType.nextSteps"));
					advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
					addAdvice(advice);
				}
			}
		}
	}

	/**
	 * If user creation is enabled but no catchemail is configured, it can lead
	 * to a mail loop.
	 */
	public void checkForEmailLoops() {

		// The advisory needs user creation on and a catch address list that is non-null and empty.
		// A null list produces no advisory.
		if (fConfig.isCreateUsers() && fConfig.getCatchAddresses() != null && fConfig.getCatchAddresses().isEmpty()) {

			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(1);
			advice.setSummary(getI18nHelper().getText("advisory.userCreationLoop.summary"));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.userCreationLoop.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.userCreationLoop.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
	}

	/**
	 * A very crude validation of the body delimiter regexps.
	 */
	public void checkBodyDelimiterRegexps() {
		/*
		 * Flags trivially short regexps, which are likely a misconfiguration.
		 */
		if ((fConfig.getBodyDelimiterRegexps() != null) && (fConfig.getBodyDelimiterRegexps().length() < 5)) {
			// The whole setting's length is compared, so "--" (length 2) and an empty string
			// (length 0) both trigger the advisory, while "^--$" (length 4) does too and "^---$"
			// (length 5) does not.
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(2);
			advice.setSummary(getI18nHelper().getText("advisory.bodydelim.summary"));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.bodydelim.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.bodydelim.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
	}

	/**
	 * check whether the CC email addresses custom field and the non-jira
	 * addressee custom field are the same field.
	 */
	public void checkForAddresseeCfConflict() {
		// The two settings are compared as exact strings, so the same field stored once by name
		// and once by id is not detected as a conflict.
		String ccCf = fConfig.getCCEmailAddressesCF();
		String nonJiraAddresseesCf = fConfig.getCCHandlingNonJiraUsersCF();

		// A null CC field setting skips the comparison, and so does any ccCf that differs from the
		// non-Jira setting, including a null non-Jira setting.
		if ((ccCf != null) && (ccCf.equals(nonJiraAddresseesCf))) {
			final PieceOfAdvice advice = new PieceOfAdvice();
			advice.setPriority(2);
			advice.setSummary(getI18nHelper().getText("advisory.addresseeCfConflict.summary"));
			advice.setSection(getI18nHelper().getText(EMAIL_SECTION));
			advice.setImpact(getI18nHelper().getText("advisory.addresseeCfConflict.impact"));
			advice.setNextSteps(getI18nHelper().getText("advisory.addresseeCfConflict.nextSteps"));
			advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
			addAdvice(advice);
		}
	}

	/**
	 * Are they creating a crazy loop?
	 */
	public void checkCatchEmailsDontMatchForwardEmails() {
		// The forward email setting is a comma-separated list, and every entry is compared against
		// every catch address.
		String forwardEmail = fConfig.getForwardEmails();
		List<CatchAddressBean> catchAddresses = new ArrayList<CatchAddressBean>();
		if (fConfig.getCatchAddresses() != null) {
			catchAddresses = fConfig.getCatchAddresses();
		}
		boolean match = false;
		String matchingAddress = null;

		String[] forwardEmails = null;
		// Without forward emails there is nothing to compare, and the method returns below.
		if (forwardEmail != null) {
			forwardEmails = forwardEmail.split(",");
		}

		if ((forwardEmails != null) && (catchAddresses != null)) {
		} else {
			// no data to go on
			return;
		}
		// Each forward address is trimmed before matching. For example, "a, b" is tested as "a"
		// and "b".
		for (String email : forwardEmails) {
			email = email.trim();
			for (CatchAddressBean catchAddress : catchAddresses) {
				// plain check is easy
				if (catchAddress.isPlain() && catchAddress.getValue().equalsIgnoreCase(email)) {
					match = true;
					matchingAddress = catchAddress.getValue();
					continue;
				}
				// A regex bean is tested with String.matches, which must match the whole forward
				// address. An invalid pattern throws PatternSyntaxException into validate's catch.
				if (catchAddress.isRegex() && email.matches(catchAddress.getValue())) {
					match = true;
					matchingAddress = catchAddress.getValue();
				}
			}

			// The advisory names the last catch address that matched the current forward address.
			if (match) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(3);
				advice.setSummary(getI18nHelper().getText("advisory.catchemail.ensure.not.forwardEmail.summary", matchingAddress));
				advice.setSection(getI18nHelper().getText("advisory.catchemail.ensure.not.forwardEmail.section"));
				advice.setImpact(getI18nHelper().getText("advisory.catchemail.ensure.not.forwardEmail.impact"));
				advice.setNextSteps(getI18nHelper().getText("advisory.catchemail.ensure.not.forwardEmail.nextSteps"));
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
				// The method returns after the first forward address that matches, so at most one
				// advisory is produced per run.
				return;
			}
		}
	}

	/**
	 * Each comma-separated part of the subject issue-key setting is compiled as a regex, and the
	 * loop stops at the first part that fails to compile.
	 */
	public void checkSubjectIssueKeyRegex() {

		if (fConfig.getSubjectIssueKeyRegexp() != null) {
			try {
				// The split happens on every comma, so each piece between commas is compiled as
				// its own expression.
				String[] SubjectIssueKeyRegexps = fConfig.getSubjectIssueKeyRegexp().split(",");
				for (String aSubjectIssueKeyRegexp : SubjectIssueKeyRegexps) {
					// The compiled pattern is discarded, because this loop only needs compilation
					// to succeed or throw.
					Pattern.compile(aSubjectIssueKeyRegexp);
				}
			} catch (PatternSyntaxException pse) {
				final PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(2);
				advice.setSummary(getI18nHelper().getText("advisory.subjectIssueKeyInvalid.summary"));
				advice.setSection(getI18nHelper().getText("advisory.subjectIssueKeyInvalid.section"));
				advice.setImpact(getI18nHelper().getText("advisory.subjectIssueKeyInvalid.impact"));

				// The exception's localized message describes the syntax error. It goes into the
				// next-steps text together with the full configured setting, so one advisory
				// covers the whole setting even when several parts are invalid.
				String stackMsg = pse.getLocalizedMessage();

				String msg = getI18nHelper().
						getText("advisory.subjectIssueKeyInvalid.nextSteps", fConfig.getSubjectIssueKeyRegexp(), stackMsg);

				advice.setNextSteps(msg);
				advice.setLearnMoreURL("https://wiki.example/display/help/configuring");
				addAdvice(advice);
			}
		}
	}
}
