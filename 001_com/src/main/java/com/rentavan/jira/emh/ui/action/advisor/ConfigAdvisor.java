package com.rentavan.jira.emh.ui.action.advisor;

import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.AliasSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.CharacterEncodingCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.CustomFieldSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.DevelopmentSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.DirectiveSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.EmailSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.FieldProcessorSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.IssueSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.MessageFilterSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.NonspecificSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.NotificationSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.ProjectMappingCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.ProjectSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.SecuritySectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.UserSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.configchecks.WhitelistSectionCheck;
import com.rentavan.jira.emh.ui.action.advisor.profilechecks.GroupCatchemailChainCheck;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Provide useful advice on the EMH configuration of either a Profile or
 * Configuration.
 */
public class ConfigAdvisor implements IAdvice, IAdviceStore {

	private static final Logger LOG = Logger.getLogger(ConfigAdvisor.class);

	/** List to hold the profile advice for the end user */
	private List<PieceOfAdvice> fProfileAdvice = new ArrayList<PieceOfAdvice>();
	/**
	 * Associative array key = ProjectMappingItemBean id value = List of pieces
	 * of advice for that ProjectMappingItemBean.
	 */
	private Map<Integer, List<PieceOfAdvice>> fMappingAdvice = new HashMap<Integer, List<PieceOfAdvice>>();
	/** Keep track of the advisors we're going to use. */
	private List<IAdvice> fAdvisorChain = new ArrayList<IAdvice>();
	/** The configuration bean for us to focus on. */
	private ConfigurationBean fConfig;
	/** View on Jira's data for validation */
	private JiraDataAccessor fJda;
	/** The active objects we need */
	private IJEMHActiveObjectService fAos;
	/** The module factory reference */
	private final JEMHModuleFactory fModuleFactory;
	/**
	 * The Profile bean to focus on.
	 */
	private ProfileBean fProfile;
	/** The API accessor */
	private APIAccessor fApiAccessor;

	/**
	 * Constructor.
	 *
	 * @param aos
	 *            the AO wrapper reference.
	 * @param jda
	 *            the access to Jira's data
	 * @param bean
	 *            the profile bean we intend to focus on and display
	 *            meaningful advice about
	 * @param moduleFactory
	 *            the module factory reference.
	 * @param apiAccessor
	 *            the API accessor instance
	 */
	public ConfigAdvisor(
		IJEMHActiveObjectService aos,
		JiraDataAccessor jda,
		ProfileBean bean,
		JEMHModuleFactory moduleFactory,
		APIAccessor apiAccessor) {
		fAos = aos;
		fProfile = bean;
		fJda = jda;
		fModuleFactory = moduleFactory;
		// The configuration is read once here, and whether it is null decides which chain validate
		// builds. A null profile throws on this line.
		fConfig = fProfile.getConfiguration();
		fApiAccessor = apiAccessor;
	}

	@Override
	public void validate() {
		// A profile with a configuration gets the section checks. The profile-level chain runs
		// only when the configuration is null.
		if (fConfig != null) {
			addConfigAdvisors();
			validateAll();
		} else if (fProfile != null) {
			addProfileAdvisors();
			validateAll();
			fAdvisorChain.clear();
		} else {
			LOG.error("Profile was not found");
		}
	}

	/**
	 * Ensure that all code in {@link #fAdvisorChain} is executed.
	 */
	private void validateAll() {
		// Checks run in chain order and each adds straight to this advisor, so advice arrives in
		// that order before any sorting.
		for (IAdvice next : fAdvisorChain) {
			if (next != null) {
				// A failing check is logged by its message only and the rest still run. Advice it
				// added before failing stays.
				try {
					next.validate();
				} catch (Exception e) {
					LOG.error(e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Convenience method to allow outside use of the advice that we provide. If
	 * none were found, then the return value will be an empty list.
	 *
	 * @return the list of advice for the profile's configuration or an empty
	 *         list if none could be found.
	 */
	public List<PieceOfAdvice> getProfileAdvice() {
		// Sorts in place and returns the live list, so callers see, and can change, the advisor's
		// own advice.
		sortAdvice(fProfileAdvice);
		return fProfileAdvice;
	}

	/**
	 * Convenience method to allow outside use of the advice that we provide on
	 * a per {@link ProjectMappingItemBean} basis.
	 *
	 * @return an associative array with a key of {@link ProjectMappingItemBean}
	 *         id and a List of {@link PieceOfAdvice} value if any were found or
	 *         an empty array if none were found.
	 */
	public Map<Integer, List<PieceOfAdvice>> getProjectMappingAdvice() {
		// Each list is sorted in place. The returned map is the advisor's own and holds ids only
		// for mappings that received advice.
		Set<Integer> mappingIds = fMappingAdvice.keySet();
		if ((null != mappingIds) && (!mappingIds.isEmpty())) {
			for (Integer anId : mappingIds) {
				sortAdvice(fMappingAdvice.get(anId));
			}
		}
		return fMappingAdvice;
	}

	/**
	 * Sort the advice in priority order so that the user doesn't have to find
	 * the important stuff for themselves. A lower priority value is of higher
	 * importance.
	 *
	 * @param adviceList
	 *            the list of advice to sort
	 */
	private void sortAdvice(List<PieceOfAdvice> adviceList) {
		// Ascending priority, then summary by String.compareTo. For example, (3,"a"), (1,"b"),
		// (1,"A") sorts to (1,"A"), (1,"b"), (3,"a"). Summaries must be non-null. List.sort is
		// stable, so full ties keep chain order.
		adviceList.sort(
			(PieceOfAdvice o1, PieceOfAdvice o2) -> {
				int result;
				int a1 = o1.getPriority();
				int a2 = o2.getPriority();
				if (a1 < a2) {
					result = -1;
				} else if (a1 > a2) {
					result = 1;
				} else {
					/*
					 * Order it by summary if the priority is the same.
					 */
					result = o1.getSummary().compareTo(o2.getSummary());
				}
				return result;
			});
	}

	/**
	 * Create a list of advisors that we will want to run on the profile along
	 * with the {@link ProjectMappingItemBean} items within.
	 */
	private void addProfileAdvisors() {
		// The profile-level chain has a single check, and it is handed the profile rather than the
		// configuration.
		fAdvisorChain.add(new GroupCatchemailChainCheck(fAos, fJda, this, fProfile));
	}

	/**
	 * Create a list of advisors that we will want to run on the configuration
	 * of the profile in question.
	 */
	private void addConfigAdvisors() {
		// Non-specific configuration section.
		fAdvisorChain.add(new NonspecificSectionCheck(fAos, fJda, this, fConfig));

		// Issues that need looking at outside the basic config stuff.
		fAdvisorChain.add(new CharacterEncodingCheck(fAos, fJda, this, fConfig));

		// Now working through the configuration information.
		fAdvisorChain.add(new SecuritySectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new UserSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new IssueSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new CustomFieldSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new AliasSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new EmailSectionCheck(fAos, fJda, this, fConfig, fModuleFactory));
		fAdvisorChain.add(new MessageFilterSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new WhitelistSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new NotificationSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new DirectiveSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new FieldProcessorSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new DevelopmentSectionCheck(fAos, fJda, this, fConfig));
		fAdvisorChain.add(new ProjectSectionCheck(fAos, fJda, this, fConfig, fApiAccessor));
		// Email and project checks take extra collaborators. Every check shares this advisor as
		// its store.
		fAdvisorChain.add(new ProjectMappingCheck(fAos, fJda, this, fConfig));
	}

	@Override
	public void addProfileAdvice(PieceOfAdvice advice) {
		fProfileAdvice.add(advice);
	}

	@Override
	public void addProjectMappingAdvice(PieceOfAdvice advice, ProjectMappingItemBean mapping) {
		// Keyed by mapping id, and the mapping must be non-null. A list is created on first
		// advice, so every key present has at least one entry.
		List<PieceOfAdvice> listOfAdvice = fMappingAdvice.get(mapping.getId());
		if (listOfAdvice == null) {
			listOfAdvice = new ArrayList<PieceOfAdvice>();
			fMappingAdvice.put(mapping.getId(), listOfAdvice);
		}
		listOfAdvice.add(advice);
	}
}
