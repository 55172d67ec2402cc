package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.export.ProfileHydrationManager;
import com.rentavan.jira.emh.ui.ao.export.ProfileVersionMismatchException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import javax.xml.bind.JAXBException;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Transactions are demarcated on the service interface, so each public method, including the
 * cascading deletes, runs as one unit rather than a row at a time.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {
	private static final Logger LOG = Logger
			.getLogger(JEMHActiveObjectServiceImpl.class);

	private ActiveObjects ao;
	private JEMHDataService fDataService;

	private JiraStaticAccessor fJiraStaticAccessor;
	private JEMHModuleFactory fModuleFactory;
	private JiraDataAccessor fJiraDataAccessor;
	private JiraAuthenticationContext fJiraAuthenticationContext;
	private PluginLicenseManager fPlm;
	private IJEMHVelocityManager fVelocityManager;
	private IJEMHSystemConfigHelper fConfigHelper;

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHConfigEntity)
	 */
	@Override
	public void delete(JEMHConfigEntity conf) {
		// Child rows are deleted before the profile row because they reference it. Reordering so
		// that ao.delete(conf) comes first would leave rows pointing at a missing parent. A null
		// profile is a no-op.
		if (conf != null) {
			JEMHPreProcTaskEntity[] preProcTasks = conf.getPreProcTasks();
			if (preProcTasks != null) {
				for (JEMHPreProcTaskEntity preProcTask : preProcTasks) {
					delete(preProcTask);
				}
			}
			JEMHColonSuffixFPEntity colonsuffixfp = conf
					.getColonSuffixProcConfig();
			if (colonsuffixfp != null) {
				delete(colonsuffixfp);
			}
			JEMHNagiosConfigurationEntity nagios = conf
					.getNagiosConfiguration();
			if (nagios != null) {
				delete(nagios);
			}
			JEMHScriptFPEntity script = conf.getScriptConfiguration();
			if (script != null) {
				delete(script);
			}

			JEMHRegexpConfigurationEntity[] regexp = conf.getRegexpProcConfig();
			if (regexp != null) {
				for (JEMHRegexpConfigurationEntity jemhRegexpConfigurationEntity : regexp) {
					delete(jemhRegexpConfigurationEntity);
				}
			}

			JEMHProjectMappingEntity[] projectconfigs = conf
					.getProjectMappings();
			if (projectconfigs != null) {
				for (JEMHProjectMappingEntity projectconfig : projectconfigs) {
					delete(projectconfig);
				}
			}
			JEMHFieldProcessorEntity configs[] = conf
					.getEnabledFieldProcessors();
			if (configs != null) {
				for (JEMHFieldProcessorEntity config : configs) {
					delete(config);
				}
			}

			JEMHAliasEntity[] aliases = conf.getAliases();
			if (aliases != null) {
				for (JEMHAliasEntity alias : aliases) {
					delete(alias);
				}
			}

			JEMHEnabledMsgFilterEntity[] msgfilters = conf
					.getMessageFilters();
			if (msgfilters != null) {
				for (JEMHEnabledMsgFilterEntity msgfilter : msgfilters) {
					delete(msgfilter);
				}
			}

			JEMHAutoLabelConfigEntity autoLabelConfig = conf
					.getAutoLabelConfig();
			if (autoLabelConfig != null) {
				delete(autoLabelConfig);
			}

			JEMHCatchAddressEntity[] catchAddressEntities = conf
					.getCatchAddressValues();
			// This loop has no null guard, so getCatchAddressValues must return an array, even an
			// empty one.
			for (JEMHCatchAddressEntity entity : catchAddressEntities) {
				delete(entity);
			}

			ao.delete(conf);
		}
	}

	@Override
	public void deleteAllProfiles() {
		for (JEMHProfileEntity jemhuiConfig : getAllProfiles()) {
			delete(jemhuiConfig);
		}
	}

	@Override
	public void flushAll() {
		ao.flushAll();
	}

	@Override
	public JEMHProfileEntity getCopyOfProfileById(Integer configId,
			ApplicationUser creator) throws JAXBException,
			ProfileVersionMismatchException {
		ProfileHydrationManager phm = new ProfileHydrationManager(
				fModuleFactory, this, fJiraStaticAccessor,
				fJiraAuthenticationContext, fPlm, fJiraDataAccessor,
				fDataService, fVelocityManager, getAdviceManager(), getCacheManager());

		// The copy is made by exporting to XML and restoring it, so every child entity gets new
		// rows instead of being shared with the source profile.
		String xml = phm.exportProfileAsXml(getProfileById(configId));
		JEMHProfileEntity ret = phm.restoreProfileFromXml(xml);
		// The prefix stacks on repeated copies, for example "X" becomes "Copy of: X" and then
		// "Copy of: Copy of: X".
		ret.setName("Copy of: " + ret.getName());
		ret.save();

		return ret;
	}

	@Override
	public JEMHProfileEntity getCopyOfProfileById(JEMHProfileEntity entity,
			ApplicationUser creator) throws JAXBException,
			ProfileVersionMismatchException {
		ProfileHydrationManager phm = new ProfileHydrationManager(
				fModuleFactory, this, fJiraStaticAccessor,
				fJiraAuthenticationContext, fPlm, fJiraDataAccessor,
				fDataService, fVelocityManager, getAdviceManager(), getCacheManager());

		String xml = phm.exportProfileAsXml(entity);
		JEMHProfileEntity ret = phm.restoreProfileFromXml(xml);
		ret.setName("Copy of: " + ret.getName());
		// Unlike the Integer overload, this one resets the revision to -1 and saves through
		// saveJEMHConfigEntity rather than calling save() directly.
		ret.setRevision(-1);
		saveJEMHConfigEntity(null, ret);

		return ret;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity)
	 */
	@Override
	public void delete(JEMHLDAPConfigEntity aConfig) {
		ao.delete(aConfig);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#createLdapConfigEntity()
	 */
	@Override
	public JEMHLDAPConfigEntity createLdapConfigEntity() {
		return ao.create(JEMHLDAPConfigEntity.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getLdapConfigById(int)
	 */
	@Override
	public JEMHLDAPConfigEntity getLdapConfigById(int entity) {
		return ao.get(JEMHLDAPConfigEntity.class, entity);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getAllLdapConfigs()
	 */
	@Override
	public JEMHLDAPConfigEntity[] getAllLdapConfigs() {
		return ao.find(JEMHLDAPConfigEntity.class,
				Query.select().order("CREATED DESC"));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getReferringConfigurations(com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity)
	 */
	@Override
	public JEMHConfigEntity[] getReferringConfigurations(
			JEMHLDAPConfigEntity e) {
		// A profile refers to an LDAP config through either of two columns, so the same ID is
		// bound to both placeholders.
		Query q = Query
				.select()
				.where("DL_LDAP_CONFIG_ID = ? OR LDAP_CONFIG_ID = ?", e.getID(),
						e.getID()).order("ID");
		return ao.find(JEMHConfigEntity.class, q);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getSupport()
	 */
	@Override
	public JEMHSupportEntity getSupport() {
		// Any failure is swallowed and reported as null, so callers cannot tell an empty table
		// from a query error. Only the first row is used if several exist.
		try {
			JEMHSupportEntity[] data = ao.find(JEMHSupportEntity.class);
			if (data.length == 0) {
				return null;
			} else {
				return data[0];
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#updateInstallHistoryIfRequired()
	 */
	@Override
	public void updateInstallHistoryIfRequired() {
		// A row is added only when the current version differs from the newest recorded one.
		// Pruning at the end runs even when no version is available.
		String jiraVersion = fJiraDataAccessor.getJiraVersion();
		boolean isDcLicensed = fJiraDataAccessor.isJiraClusterLicensed();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());

		if (fConfigHelper != null) {
			String currentJEMHVersion = fConfigHelper.getJemhVersion();

			if (currentJEMHVersion != null) {
				JEMHInstallHistoryEntity[] previousJEMHVersions = getPreviousJEMHInstallVersions();

				// The history is ordered by ID descending, so index 0 is the most recent install.
				// An empty history always gets a first row.
				if (previousJEMHVersions.length != 0) {
					if (!previousJEMHVersions[0].getJemhVersion().equals(
							currentJEMHVersion)) {
						LOG.debug("Creating new JEMH install history entity");

						JEMHInstallHistoryEntity createdEntity = createJEMHInstallHistoryEntity(
								currentJEMHVersion, jiraVersion, isDcLicensed,
								currentTime);

						// Two near-simultaneous runs can both see a differing version and both
						// insert, so the later insert is removed here.
						deleteEntityIfDuplicated(createdEntity);
					}
				} else {
					LOG.debug("Creating new JEMH install history entity");

					JEMHInstallHistoryEntity createdEntity = createJEMHInstallHistoryEntity(
							currentJEMHVersion, jiraVersion, isDcLicensed,
							currentTime);

					deleteEntityIfDuplicated(createdEntity);
				}
			}
		}

		deleteOldJEMHInstallHistoryEntities();
	}

	private JEMHInstallHistoryEntity createJEMHInstallHistoryEntity(
			String jemhVersion, String jiraVersion, boolean isDcLicensed,
			Timestamp timeInstalled) {
		JEMHInstallHistoryEntity createdEntity = null;

		// If the quoted retry also throws, its exception propagates to the caller. The first
		// failure is only logged, and without its exception.
		try {
			createdEntity = ao.create(
					JEMHInstallHistoryEntity.class,
					new DBParam("JEMH_VERSION", jemhVersion),
					new DBParam("JIRA_VERSION", jiraVersion),
					new DBParam("DC_LICENSED", isDcLicensed),
					new DBParam("INSTALL_TIMESTAMP", timeInstalled));
		} catch (Exception e) {
			LOG.info("Falling back to quoted columns");

			// Add quotes around the column names and try creating again
			createdEntity = ao.create(
					JEMHInstallHistoryEntity.class,
					new DBParam("\"JEMH_VERSION\"", jemhVersion),
					new DBParam("\"JIRA_VERSION\"", jiraVersion),
					new DBParam("\"DC_LICENSED\"", isDcLicensed),
					new DBParam("\"INSTALL_TIMESTAMP\"", timeInstalled));
		}

		return createdEntity;
	}

	/**
	 * The query result includes createdEntity itself, so more than one match means another row
	 * with the same version exists. The one-minute window is measured from now, not from the
	 * entity's own timestamp. A null entity is ignored.
	 */
	public void deleteEntityIfDuplicated(
			JEMHInstallHistoryEntity createdEntity) {
		if (createdEntity != null) {
			int oneMinInMillis = 60000;

			// Check for duplicate transactions where the JEMH version is the
			// same, but this current time is within one minute of the previous
			// transaction
			Timestamp oneMinAgo = new Timestamp(System.currentTimeMillis()
					- oneMinInMillis);
			Query query = Query
					.select()
					.where("JEMH_VERSION = ? AND INSTALL_TIMESTAMP > ? ",
							createdEntity.getJemhVersion(), oneMinAgo)
					.order("ID DESC");

			JEMHInstallHistoryEntity[] installHistoryEntities = ao.find(
					JEMHInstallHistoryEntity.class, query);

			// For example, with rows 12 and 15 recorded for the same version, the call for 15
			// deletes 15 because 15 > 12. The call for 12 finds no smaller ID and keeps it, so the
			// earliest row survives.
			if (installHistoryEntities.length > 1) {
				for (JEMHInstallHistoryEntity installHistoryEntity : installHistoryEntities) {
					// Remove createdEntity if an earlier entry with the same
					// version was recorded within the last minute
					if (createdEntity.getID() > installHistoryEntity.getID()) {
						ao.delete(createdEntity);
						return;
					}
				}
			}
		}
	}

	/**
	 * This keeps the six highest IDs. With 9 rows, indexes 6 to 8 are deleted, which are the three
	 * oldest.
	 */
	private void deleteOldJEMHInstallHistoryEntities() {
		Query query = Query.select().order("ID DESC");

		JEMHInstallHistoryEntity[] installHistoryEntities = ao.find(
				JEMHInstallHistoryEntity.class, query);

		// keep only the six most recent entries
		if (installHistoryEntities.length > 6) {
			for (int entityIndex = 6; entityIndex < installHistoryEntities.length; entityIndex++) {
				ao.delete(installHistoryEntities[entityIndex]);
			}
		}
	}

	@Override
	public JEMHInstallHistoryEntity[] getPreviousJEMHInstallVersions() {
		Query query = Query.select().order("ID DESC");

		return ao.find(JEMHInstallHistoryEntity.class, query);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#createSupport()
	 */
	@Override
	public JEMHSupportEntity createSupport() {
		return ao.create(JEMHSupportEntity.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getAllTestCaseEmails()
	 */
	@Override
	public List<JEMHTestCaseEmailEntity> getAllTestCaseEmails() {
		// Arrays.asList returns a fixed-size list, so add and remove on the result throw
		// UnsupportedOperationException.
		return Arrays.asList(ao.find(JEMHTestCaseEmailEntity.class, Query
				.select().order("CREATED DESC")));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getAllTestCaseEmails(com.atlassian.jira.project.Project)
	 */
	@Override
	public JEMHTestCaseEmailEntity[] getAllTestCaseEmails(Project project) {
		// Rows are matched by project key, not project ID. This is the same value that
		// addTestCaseEmail(Project, ...) writes into PROJECT.
		return ao.find(
				JEMHTestCaseEmailEntity.class,
				Query.select().where("PROJECT = ?", project.getKey())
						.order("CREATED DESC"));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getAllTestCaseEmails(com.rentavan.jira.emh.ui.ao.JEMHProfileEntity)
	 */
	@Override
	public JEMHTestCaseEmailEntity[] getAllTestCaseEmails(
			JEMHProfileEntity profile) {
		return ao.find(JEMHTestCaseEmailEntity.class,
				Query.select().where("PROFILE_ID = ?", profile.getID())
						.order("CREATED DESC"));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity)
	 */
	@Override
	public void delete(JEMHTestCaseEmailEntity toDelete) throws IOException {
		// Stored content is removed before the row. If deleteTestMailContent throws, this method
		// does not reach ao.delete.
		if (toDelete != null) {
			fDataService.deleteTestMailContent(toDelete);
			ao.delete(toDelete);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#deleteAllTestCases()
	 */
	@Override
	public void deleteAllTestCases() {
		JEMHTestCaseEmailEntity[] o = ao
				.find(JEMHTestCaseEmailEntity.class);
		if (o != null) {
			for (JEMHTestCaseEmailEntity jemhTestCaseEmailEntity : o) {
				try {
					delete(jemhTestCaseEmailEntity);
				} catch (Exception e) {
					// still remove the DB record if deleting the stored
					// content failed
					ao.delete(jemhTestCaseEmailEntity);
				}
			}
		}
		// This runs after the per-row deletes, including when there were no rows at all.
		fDataService.deleteTestMailContents();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#addTestCaseEmail(byte[],
	 *      java.lang.String)
	 */
	@Override
	public JEMHTestCaseEmailEntity addTestCaseEmail(byte[] data, String comment)
			throws IOException {
		// The row is created before data is read, so a null data array fails only after ao.create
		// has run. Content is stored last, once the entity has its ID and creation details.
		JEMHTestCaseEmailEntity emailEntity = ao
				.create(JEMHTestCaseEmailEntity.class);
		emailEntity.setMessageSize(data.length);
		emailEntity.setComment(comment);
		updateEntityCreationDetails(emailEntity);

		fDataService.createTestCaseContent(emailEntity, data);

		return emailEntity;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#addTestCaseEmail(com.atlassian.jira.project.Project,
	 *      byte[], java.lang.String)
	 */
	@Override
	public JEMHTestCaseEmailEntity addTestCaseEmail(Project project,
			byte[] data, String comment) throws IOException {
		// PROJECT is supplied at insert time, so the row is never written without its project key.
		JEMHTestCaseEmailEntity emailEntity = ao
				.create(JEMHTestCaseEmailEntity.class,
						new DBParam("PROJECT", project.getKey()));
		emailEntity.setMessageSize(data.length);
		emailEntity.setComment(comment);
		updateEntityCreationDetails(emailEntity);

		fDataService.createTestCaseContent(emailEntity, data);

		return emailEntity;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getTestCaseEmailById(java.lang.Integer)
	 */
	@Override
	public JEMHTestCaseEmailEntity getTestCaseEmailById(
			Integer diagnosticEmailId) {
		return ao.get(JEMHTestCaseEmailEntity.class, diagnosticEmailId);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity)
	 */
	@Override
	public void delete(JEMHNagiosConfigurationEntity nagConfig) {
		if (nagConfig != null) {
			JEMHNagiosPhraseSetEntity[] phraseSets = nagConfig
					.getRelatedPhraseSets();

			// Nagios entities are removed from the bottom up: related phrases, then phrase sets,
			// then the configuration. getRelatedPhraseSets must not return null.
			for (JEMHNagiosPhraseSetEntity phraseSet : phraseSets) {
				delete(phraseSet);
			}

			ao.delete(nagConfig);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHNagiosPhraseSetEntity)
	 */
	@Override
	public void delete(JEMHNagiosPhraseSetEntity phraseSet) {
		if (phraseSet != null) {
			JEMHNagiosRelatedPhraseEntity[] relatedPhrases = phraseSet
					.getRelatedPhrases();

			for (JEMHNagiosRelatedPhraseEntity relatedPhrase : relatedPhrases) {
				delete(relatedPhrase);
			}
			ao.delete(phraseSet);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHNagiosRelatedPhraseEntity)
	 */
	@Override
	public void delete(JEMHNagiosRelatedPhraseEntity phrase) {
		if (phrase != null) {
			ao.delete(phrase);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity)
	 */
	@Override
	public void delete(JEMHProjectMappingEntity entity) {
		// All dependent rows go before the mapping itself. Script, domain, group and keyword
		// mappings are routed through their own delete overloads so that their dependents are
		// removed as well.
		if (entity != null) {

			JEMHWorkflowRuleEntity[] workflowRules = entity
					.getProjectWorkflowRules();

			for (JEMHWorkflowRuleEntity workflowRule : workflowRules) {
				ao.delete(workflowRule);
			}

			JEMHProjectCfDefault[] projectCfDefs = entity
					.getProjectCustomFields();

			for (JEMHProjectCfDefault projectCfDef : projectCfDefs) {
				ao.delete(projectCfDef);
			}

			JEMHProjectCleanupRegexpEntity[] cleanupRegexps = entity
					.getCleanupRegexps();

			for (JEMHProjectCleanupRegexpEntity cleanupRegexp : cleanupRegexps) {
				ao.delete(cleanupRegexp);
			}

			JEMHProjectBodyDelimiterRegexpEntity[] bodyDelimRegexps = entity
					.getBodyDelimiterRegexps();

			for (JEMHProjectBodyDelimiterRegexpEntity bodyDelimRegexp : bodyDelimRegexps) {
				ao.delete(bodyDelimRegexp);
			}

			JEMHProjectScriptMappingEntity scriptMappings[] = entity
					.getProjectScriptMappings();

			for (JEMHProjectScriptMappingEntity scriptMapping : scriptMappings) {
				delete(scriptMapping);
			}

			JEMHProjectDomainMappingEntity domainMappings[] = entity
					.getProjectDomainMappings();

			for (JEMHProjectDomainMappingEntity domainMapping : domainMappings) {
				delete(domainMapping);
			}

			JEMHProjectGroupMappingEntity groupMappings[] = entity
					.getProjectGroupMappings();

			for (JEMHProjectGroupMappingEntity groupMapping : groupMappings) {
				delete(groupMapping);
			}

			JEMHProjectKeywordMappingEntity keywordMappings[] = entity
					.getProjectKeywordMappings();

			for (JEMHProjectKeywordMappingEntity keywordMapping : keywordMappings) {
				delete(keywordMapping);
			}

			JEMHProjectEmailConfEntity emailConfig = entity.getEmailConfig();

			if (emailConfig != null) {
				delete(emailConfig);
			}

			ao.delete(entity);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getProjectConfigById(java.lang.Integer)
	 */
	@Override
	public JEMHProjectMappingEntity getProjectConfigById(Integer key) {
		return ao.get(JEMHProjectMappingEntity.class, key);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#createProjectConfiguration()
	 */
	@Override
	public JEMHProjectMappingEntity createProjectConfiguration() {
		JEMHProjectMappingEntity config = ao
				.create(JEMHProjectMappingEntity.class);
		updateEntityCreationDetails(config);

		return config;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#createDefaultProjectMapping(com.rentavan.jira.emh.ui.ao.JEMHConfigEntity)
	 */
	@Override
	public JEMHProjectMappingEntity createDefaultProjectMapping(
			JEMHConfigEntity config) {
		// The default mapping is saved before the regexps are attached, so each regexp references
		// a stored row.
		JEMHProjectMappingEntity defMap = ao
				.create(JEMHProjectMappingEntity.class);
		defMap.setDefault(true);
		defMap.setConfiguration(config);
		updateEntityCreationDetails(defMap);
		defMap.save();

		JEMHProjectBodyDelimiterRegexpEntity regexp = createProjectMappingBodyDelimiterRegexp(
				"___.*", false, true);
		updateEntityCreationDetails(regexp);
		regexp.setProjectMapping(defMap);
		regexp.save();

		regexp = createProjectMappingBodyDelimiterRegexp("----Orig.*", false,
				true);
		updateEntityCreationDetails(regexp);
		regexp.setProjectMapping(defMap);
		regexp.save();

		// This matches a quoted-reply header line ending in "wrote:", followed by a newline and
		// the rest of the body.
		regexp = createProjectMappingBodyDelimiterRegexp("On [A-Za-z]* [0-9]+\\W "
				+ "[0-9]{4}\\W at [0-9]+:[0-9]+ (AM|PM)\\W \".*\" <.*@.*> "
				+ "wrote:\\n.*", false, true);
		updateEntityCreationDetails(regexp);
		regexp.setProjectMapping(defMap);
		regexp.save();

		return defMap;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity)
	 */
	@Override
	public void delete(JEMHProjectDomainMappingEntity entity) {
		// There is no null check here, so the entity and its parent mapping must both be non-null.
		JEMHProjectMappingEntity parentMapping = entity.getProjectConfig();

		// Remove custom field defaults tied to this domain rule
		JEMHProjectCfDefault[] cfDefs = parentMapping.getProjectCustomFields();
		// Custom field defaults that point at this domain rule are removed first because they
		// reference it. Matching is by ID, and defaults tied to other rules or to no rule are left
		// in place.
		for (JEMHProjectCfDefault cfDef : cfDefs) {
			if (cfDef.getDomainRule() != null) {
				if (cfDef.getDomainRule().getID() == entity.getID()) {
					ao.delete(cfDef);
				}
			}
		}

		// Unlike in the project mapping delete, the email config is removed directly with
		// ao.delete rather than through its delete overload.
		JEMHProjectEmailConfEntity emailConfig = entity.getEmailConfig();
		if (emailConfig != null) {
			ao.delete(emailConfig);
		}

		ao.delete(entity);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getProjectDomainMappingById(java.lang.Integer)
	 */
	@Override
	public JEMHProjectDomainMappingEntity getProjectDomainMappingById(
			Integer key) {
		return ao.get(JEMHProjectDomainMappingEntity.class, key);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#createProjectDomainMapping(java.lang.String)
	 */
	@Override
	public JEMHProjectDomainMappingEntity createProjectDomainMapping(
			String regexp) {
		JEMHProjectDomainMappingEntity mapping = ao
				.create(JEMHProjectDomainMappingEntity.class);

		mapping.setDomainRegexp(regexp);
		updateEntityCreationDetails(mapping);

		return mapping;
	}

}
