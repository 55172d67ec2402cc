package com.rentavan.jira.emh.ui.action.advisor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.Locale;

/**
 * Base for every advisor check. It holds the shared services, builds advice text through an i18n
 * helper and writes results to the given store, which may be null.
 */
public abstract class AbstractCheck implements IAdvice {

	/**
	 * Shared learn-more link on every piece of advice built by these checks, including the error
	 * advice from handleException, so changing it changes them all.
	 */
	public static final String DOCUMENTATION_URL = "https://vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH";
	/**
	 * A reference to the store where we find our results. Note that it may
	 * be null when chaining checks within checks.
	 */
	private final IAdviceStore fStore;
	/**
	 * The i18n instance for helping us with the translations
	 */
	private I18nHelper fAction;
	/**
	 * Holds our reference to the configuration
	 */
	private ConfigurationBean fConfig;
	/**
	 * Our jira data access
	 */
	private JiraDataAccessor fAccessor;
	/**
	 * The helper to handle the ActiveObjects.
	 */
	private IJEMHActiveObjectService fAos;

	/**
	 * Constructor.
	 * 
	 * @param aos
	 *            the AO service required for AO access.
	 * @param jda
	 *            the data accessor instance for accessing JIRA objects.
	 * @param store
	 *            a reference to the store
	 * @param bean
	 *            the configuration to check
	 */
	public AbstractCheck(
		final IJEMHActiveObjectService aos,
		final JiraDataAccessor jda,
		final IAdviceStore store,
		final ConfigurationBean bean) {
		/**
		 * Keep hold of the AO Service for AO work.
		 */
		fAos = aos;
		/**
		 * Keep our own reference to the accessor
		 */
		fAccessor = jda;
		/**
		 * Keep hold of the store for adding advice
		 */
		fStore = store;
		/**
		 * Ensure we have an i18n handler so we can do translations.
		 */
		fAction = ComponentAccessor.getI18nHelperFactory().getInstance(
			Locale.getDefault());
		/**
		 * Keep the configuration that we check and validate.
		 */
		fConfig = bean;
	}

	/**
	 * Provide access to the AO wrapper instance.
	 * 
	 * @return the active objects service wrapper instance.
	 */
	protected IJEMHActiveObjectService getActiveObjects() {
		return fAos;
	}

	/**
	 * Return the accessor object
	 * 
	 * @return the accessor object
	 */
	protected JiraDataAccessor getAccessor() {
		return fAccessor;
	}

	/**
	 * Return the configuration that we have.
	 * 
	 * @return the configuration that we have.
	 */
	protected ConfigurationBean getConfig() {
		return fConfig;
	}

	/**
	 * Give access to the internationalisation handler.
	 * 
	 * @return the internationalisation handler.
	 */
	protected I18nHelper getI18nHelper() {
		// The helper is built once in the constructor with the JVM's default locale, not the
		// viewing user's locale.
		return fAction;
	}

	/**
	 * Add the piece of advice to the store we are using.
	 * 
	 * @param advice
	 *            the advice to add
	 */
	protected void addAdvice(PieceOfAdvice advice) {
		// Needs a non-null store; a check built with a null store must not add advice.
		fStore.addProfileAdvice(advice);
	}

	/**
	 * Add the piece of advice to the store we are using for a project mapping.
	 * 
	 * @param bean
	 *            the project mapping bean
	 * @param advice
	 *            the advice to add
	 */
	protected void addAdvice(ProjectMappingItemBean bean, PieceOfAdvice advice) {
		// With ConfigAdvisor as the store, advice is grouped by the bean's id, so beans sharing an
		// id share one list.
		fStore.addProjectMappingAdvice(advice, bean);
	}

	/**
	 * Access the user manager.
	 * 
	 * @return an instance of the user manager.
	 */
	public UserManager getUserManager() {
		// Looks the user manager up through the static accessor, not through the instance passed
		// to the constructor.
		return JiraDataAccessor.getAccessor().getUserManager();
	}

	/**
	 * Handle an exception that we didn't expect by telling the user we
	 * encountered an error validating the configuration.
	 * 
	 * @param sectionKey
	 *            the section by i18n key where the validation occurred
	 * @param e
	 *            the exception that we encountered in the process of validation.
	 */
	protected void handleException(String sectionKey, Exception e) {
		PieceOfAdvice advice = new PieceOfAdvice();
		// Priority 1 sorts this error advice ahead of ordinary findings.
		advice.setPriority(1);
		advice.setSection(getI18nHelper().getText(sectionKey));
		// The exception's localized message goes into the summary text, so the user sees what
		// failed.
		advice.setSummary(getI18nHelper().getText(
			"advisory.bug.summary", e.getLocalizedMessage()));
		advice.setImpact(getI18nHelper().getText("advisory.bug.impact"));
		advice.setNextSteps(getI18nHelper().getText("advisory.bug.nextSteps"));
		advice.setLearnMoreURL(DOCUMENTATION_URL);
		addAdvice(advice);
	}
}
