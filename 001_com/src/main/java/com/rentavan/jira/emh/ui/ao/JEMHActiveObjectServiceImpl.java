package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.cache.CacheManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.engine.ProfileGroupHelper;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.html.HTMLConversionManager;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JemhStaticAccessorImpl;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Every public method runs in one Active Objects transaction, so the several creates in addProfile
 * commit or roll back together.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {

	private static final Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);
	private static final int MAX_CURRENT_RECORD_BATCH_SIZE = 500;
	private static final char PERCENT = '%';
	private static final String REMOVE = "remove";
	private static final String SYSTEM_IDENTIFIER = "SYSTEM";
	private static final String FALLBACK_TO_QUOTED_LOG_MSG = "Falling back to quoted columns";
	private static final String GROOVY = "Groovy";
	public static final String HOUR = "HOUR_VALUE";
	public static final String DAY = "DAY_VALUE";
	public static final String MONTH = "MONTH_VALUE";
	private static final String SQL_TRUE = "1 = 1";
	private static final String SQL_TRUE_ALTERNATIVE = "\"1 = 1\"";
	/**
	 * 1800000 ms is 30 minutes.
	 */
	private static final long USER_SIGNUP_TIMEOUT = 1800000L;
	private static final String CREATED_DESC = "CREATED DESC";
	private static final String UPDATED_DESC = "UPDATED DESC";
	private static final String ID_ASC = "ID ASC";
	private ActiveObjects ao;
	private ApplicationProperties fApplicationProperties;
	private JEMHDataService fDataService;
	private JiraStaticAccessor fJiraStaticAccessor;
	private final PurgeStatus fPurgeStatus = new PurgeStatus();
	private JEMHModuleFactory fModuleFactory;
	private DefaultAdHocNotificationConfigManager fAdHocConfigMgr;
	private JiraDataAccessor fJiraDataAccessor;
	private JiraAuthenticationContext fJiraAuthenticationContext;
	private PluginLicenseManager fPlm;
	private EventTypeManager fEventTypeManager;
	private IJEMHVelocityManager fVelocityManager;
	private ProjectManager fProjectManager;
	public static final String DEFAULT_DELETE_RANGE = "1w";
	public static final String DEFAULT_FILTER_RANGE = "1h";
	private static final String DEFAULT_PROFILE_AUDITING_WINDOW = "12w";
	private static final String AFTER_AND_BEFORE_QUERY = " CREATED > ? AND CREATED < ?";
	private static final String BEFORE_QUERY = " CREATED < ?";
	private static final String AFTER_QUERY = " CREATED > ?";
	private static final String FROM_ADDRESS_QUERY = " FROM_ADDRESS LIKE ? ";
	private static final String PROFILE_ID_QUERY = " PROFILE_ID = ? ";
	private static final String ISSUE_KEY_QUERY = " (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR UPDATED_ISSUES LIKE ? OR ISSUE_KEY LIKE ?) ";
	private static final String STATUS_QUERY = " STATUS_ID = ? ";
	private static final String PROCESS_OUTCOME_QUERY = "PROCESS_OUTCOME_ID = ? ";
	/**
	 * A row counts as re-processed if either its status id says so or the boolean flag is set, so
	 * both forms of the record match.
	 */
	private static final String RE_PROCESSED_STATUS_QUERY = " (STATUS_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingStatus.RE_PROCESSED.id() + " OR REPROCESSED = true)";
	private static final String FORWARDED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.id() + " OR FORWARDED = true)";
	private static final String REJECTED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED.id() + " OR REJECTED = true)";
	// Variants for databases that store booleans as bits
	private static final String BIT_RE_PROCESSED_STATUS_QUERY = " (STATUS_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingStatus.RE_PROCESSED.id() + " OR REPROCESSED = 1)";
	private static final String BIT_FORWARDED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.id() + " OR FORWARDED = 1)";
	private static final String BIT_REJECTED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED.id() + " OR REJECTED = 1)";
	private static final String AND = "AND";
	private JEMHSupport fSupport;
	private IJEMHSystemConfigHelper fConfigHelper;
	private IJEMHCacheManager fCacheManager;

	@Autowired
	public JEMHActiveObjectServiceImpl(JEMHModuleFactory jemhModuleFactory, @ComponentImport ActiveObjects activeObjects,
			JiraStaticAccessor jsa, JEMHDataService dataService, DefaultAdHocNotificationConfigManager adhocConfigMgr,
			JiraDataAccessor jiraDataAccessor, @ComponentImport PluginLicenseManager plm,
			@ComponentImport CacheManager cacheManager, EventTypeManager etm, IJEMHVelocityManager velocityManager,
			@ComponentImport ProjectManager projectManager, APIAccessor apiAccessor) {
		ao = activeObjects;
		this.fModuleFactory = jemhModuleFactory;
		// Jira components are looked up once at construction, not on each call.
		fApplicationProperties = ComponentAccessor.getApplicationProperties();
		fDataService = dataService;
		fJiraStaticAccessor = jsa;
		fJiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		this.fJiraDataAccessor = jiraDataAccessor;
		this.fAdHocConfigMgr = adhocConfigMgr;
		this.fPlm = plm;
		this.fEventTypeManager = etm;
		this.fVelocityManager = velocityManager;
		// JEMHSupport gets this instance while it is still being built, so the fields it needs
		// must be assigned above this line. fConfigHelper depends on fSupport and must follow it.
		this.fSupport = new JEMHSupport(this, dataService, jiraDataAccessor, plm, velocityManager);
		this.fConfigHelper = new DefaultJEMHSystemConfigHelper(fSupport);
		this.fProjectManager = projectManager;
	}

	private IJEMHAdviceManager getAdviceManager() {
		return JemhStaticAccessorImpl.getInstance().getAdviceManager();
	}

	/**
	 * The cache manager is fetched through the static accessor on first call and then reused. If
	 * that returns null, the lookup is tried again on the next call.
	 */
	@Override
	public IJEMHCacheManager getCacheManager() {
		// Resolved lazily on first use
		if (fCacheManager == null) {
			fCacheManager = JemhStaticAccessorImpl.getInstance().getCacheManager();
		}
		return fCacheManager;
	}

	@Override
	public void flush(JEMHEntity e) {
		ao.flush(new RawEntity[] { e });
	}

	@Override
	public JEMHProfileEntity createProfile() {
		JEMHProfileEntity entity = ao.create(JEMHProfileEntity.class, new DBParam[0]);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public JEMHProfileEntity addProfile(String name, String description, Integer readiness, ApplicationUser remoteUser) {
		// One timestamp is shared so the profile and its config carry the same creation time.
		Timestamp NOW = new Timestamp(System.currentTimeMillis());
		JEMHProfileEntity aProfile = ao.create(JEMHProfileEntity.class, new DBParam[0]);
		aProfile.setCreated(NOW);
		aProfile.setCreatedBy(remoteUser.getKey());
		aProfile.setName(name);
		aProfile.setDescription(description);
		aProfile.setReadiness(readiness);
		aProfile.setRevision(0);

		// The profile is saved before the config links to it.
		saveJEMHConfigEntity(aProfile, null);

		JEMHConfigEntity config = this.createJEMHConfigEntity();
		config.setCreated(NOW);
		this.setupDefaultConfiguration(config, remoteUser);

		config.setJEMHProfileEntity(aProfile);

		saveJEMHConfigEntity(config, null);

		JEMHProjectMappingEntity defMap = createDefaultProjectMapping(config);

		JEMHProjectEmailConfEntity emailConf = createPMEmailConfig();
		emailConf.setProjectMapping(defMap);

		// Default the built-in precedence, fingerprint and spam filters to "forward"
		JEMHProjectEmailConfEntity projectEmailConfEntity = defMap.getEmailConfig();

		// The forward defaults are written only when the mapping reports no email config at this
		// point.
		if (projectEmailConfEntity == null) {
			emailConf.setPrecedenceActions(String.join(",", "bulk=forward", "junk=forward", "list=forward"));

			emailConf.setFingerprintAction(IJEMHDataTypes.FingerprintHandlingActions.forward.name());
			emailConf.setXspamFlagAction(IJEMHDataTypes.SpamHandling.forward.name());
		}

		saveJEMHConfigEntity(emailConf, null);
		// This reads mapping.getEmailConfig(), so it runs after emailConf is saved with its
		// mapping link.
		setDefaultPMConfiguration(defMap);
		return aProfile;
	}

	@Override
	public JEMHConfigEntity createJEMHConfigEntity() {
		JEMHConfigEntity entity = ao.create(JEMHConfigEntity.class, new DBParam[0]);
		updateEntityCreationDetails(entity);
		return entity;
	}

	/**
	 * remoteAdminUser must not be null; its key becomes both the privileged user and the forward
	 * user.
	 */
	public void setupDefaultConfiguration(JEMHConfigEntity c, ApplicationUser remoteAdminUser) {
		/*
		 * Apply the default values of a new configuration.
		 */
		c.setCatchEmailHeaders("Delivered-To, X-Rcpt-To, X-MDRcpt-To");
		c.setUseEmailSenderForSecurity(false);
		c.setCommentVisOptional(false);
		c.setPrivilegedUser(remoteAdminUser.getKey());
		c.setSummary("No summary was provided");
		// Matches an issue key as a whole word: an uppercase letter, then uppercase letters,
		// digits or underscores, a dash and digits. For example, PROJ_2-45 matches and proj-45
		// does not.
		c.setSubjectIssueKeyRegexp("\\b[A-Z][A-Z_0-9]+-[0-9]+\\b");
		c.setHtmlExtractMethod(HTMLConversionManager.HTML_Converter.STANDARD_V2.name());
		c.setCommentHeaderCondition(IJEMHDataTypes.CommentHeaderCondition.nonJira.name());
		c.setForwardSubjectPrefixes("Fwd:,Fw:");
		c.setFromAddressParseOrder(IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom.name());
		c.setBodyFormatPreference(IJEMHDataTypes.ContentTypePreference.html.name());
		c.setProjectMappingEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins.name());
		// The ordinal is stored, not the name, so reordering OperatingMode changes what saved
		// configs mean.
		c.setOperatingMode(IJEMHDataTypes.OperatingMode.createAndComment.ordinal());
		c.setIssueCommentLimit(50);
		// A non-numeric value of the Jira text field character limit throws NumberFormatException
		// here and aborts the transaction.
		c.setIssueCommentMaxKb(Integer
				.parseInt(fApplicationProperties.getDefaultBackedString("jira.text.field.character.limit")));
		c.setIssueCommentLimitAction("truncate");
		c.setForwardUser(remoteAdminUser.getKey());
		c.setCustomEventFireMode(IJEMHDataTypes.CustomEventFireMode.BOTH.name());
		c.setNonCatchmailMatchAction(IJEMHDataTypes.NonCatchMailHandling.forward.name());
		c.setDirectiveProcessingBehaviour("disabled");
		c.setCreateUsersIDFrom("email");
		c.setForceUserIdCase("toLower");
		c.setEatEmptyBodyLinesMax(2);
		c.setCCHandling("toWatcher");
		c.setStripQuotes(false);
		c.setAddSenderAsWatcher(true);
		c.setBlacklistSenders("mailer-daemon@googlemail.com,postmaster@.*");
		c.setBlacklistHandling(IJEMHDataTypes.BlacklistOutcomeHandling.drop.name());
		c.setIssueAttachmentsEnabled(true);
		c.setIssueAttachmentsEnabled(fApplicationProperties.getOption("jira.option.allowattachments"));
		c.setCCHandling("toWatcher,toCustomField");
		c.setOnCommentEventBehaviour(
				IJEMHDataTypes.OnCommentEventBehaviour.alwaysFireComment.name());
		c.setNoIssOnCommentAction(
				IJEMHDataTypes.NoIssueDuringCommentOnlyModeHandling.forward.name());
		c.setAddEmailToIssueCond(
				IJEMHDataTypes.AttachEmailToIssueCondition.never
				.name());
		c.setAddOrigEmailBodyToIssue(
				IJEMHDataTypes.AddOrigBodyToIssueCondition.never
				.name());
		c.setHtmlDivTagHandling(
				IJEMHDataTypes.HtmlNewlineOption.newlineAfter.name());
		c.setHtmlBreakTagHandling(
				IJEMHDataTypes.HtmlNewlineOption.newlineAfter.name());
		c.setHtmlImgTagHandling(
				IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter.name());
		c.setHtmlSpanTagHandling(
				IJEMHDataTypes.HtmlNewlineOption.none.name());
		c.setHtmlParaTagHandling(
				IJEMHDataTypes.HtmlNewlineOption.newlineAfter.name());
		c.setHtmlTableTagHandling(
				IJEMHDataTypes.HtmlNewlineOption.beforeAndAfter.name());
		c.setHtmlImageHandling(
				IJEMHDataTypes.HtmlImageHandling.fullSize
				.name());
		c.setHtmlTableRendering(
				IJEMHDataTypes.HtmlTableRendering.none.name());
		c.setHtmlHeadingLevel(
				IJEMHDataTypes.HtmlHeadingLevel.h5.name());
		c.setHtmlHrTagHandling(
				IJEMHDataTypes.HtmlHrTagHandling.none.name());
		c.setHtmlPreTagHandling(
				IJEMHDataTypes.HtmlPreTagHandling.noformat
				.name());
		c.setHtmlBlkqtTagHandling(
				IJEMHDataTypes.HtmlBlkQtTagHandling.quoted.name());
		c.setHtmlCodeTagHandling(
				IJEMHDataTypes.HtmlCodeTagHandling.code.name());
		c.setHtmlTextColourHandling(
				IJEMHDataTypes.HtmlTextColourHandling.none.name());
		c.setHtmlSubTagHandling(
				IJEMHDataTypes.HtmlSubTagHandling.none.name());
		c.setHtmlSupTagHandling(
				IJEMHDataTypes.HtmlSupTagHandling.none.name());
		c.setHtmlBoldTagHandling(
				IJEMHDataTypes.HtmlBoldTagHandling.none.name());
		c.setHtmlItalicTagHandling(
				IJEMHDataTypes.HtmlItalicTagHandling.none.name());
		c.setHtmlUnderlineTagHandling(
				IJEMHDataTypes.HtmlUnderlineTagHandling.none
				.name());
		c.setHtmlStrikeTagHandling(
				IJEMHDataTypes.HtmlStrikeTagHandling.none.name());
		c.setHtmlOlTagHandling(
				IJEMHDataTypes.HtmlOrderedListTagHandling.on
				.name());
		c.setHtmlUlTagHandling(
				IJEMHDataTypes.HtmlOrderedListTagHandling.on
				.name());
		c.setHtmlEmTagHandling(
				IJEMHDataTypes.HtmlEmTagHandling.none.name());
		c.setHtmlCiteTagHandling(
				IJEMHDataTypes.HtmlCiteTagHandling.none.name());

		c.setRemoveNbsp(false);
		
		// Creation details are stamped after all defaults are in place.
		updateEntityCreationDetails(c);

        // Every new config gets a basic field processor row linked to it.
        JEMHFieldProcessorEntity basic = createFieldProcessorEntity();
        basic.setName(IJEMHFieldProcessorKeys.AvailableProcessors.basic.name());
        basic.setConfiguration(c);
		updateEntityCreationDetails(basic);
		
		List<IJEMHMessageFilterProvider> allProviders = fModuleFactory.getMessageFilterProviders();
		// Only providers marked internal are enabled by default; other providers stay off until
		// chosen.
		for (IJEMHMessageFilterProvider aProvider : allProviders) {
			if (aProvider instanceof InternalModuleMarker) {
				// Enable the internal providers, except the notification summary
				// action and the Exchange auto-response filter
				if (aProvider.getKey().equals("jemh-notificationsummary-action"))
					continue;
				if (aProvider.getKey().equals("jemh-exchange-autoresponse"))
					continue;
				JEMHEnabledMsgFilterEntity aFilter = this.createMessageFilter(c, aProvider.getKey());
				updateEntityCreationDetails(aFilter);
			}
		}
	}

	/**
	 * The attachment filter and agent comment visibility are persisted by the save at the end.
	 */
	private void setDefaultPMConfiguration(JEMHProjectMappingEntity mapping) {
		mapping.setAttFilters("jemh-attfilter-winmaildat");
		mapping.setAgentCommentVisibility(IJEMHDataTypes.JsdCommentVisibilityType.PRIVATE.name());
		setDefaultPMFilterActions(mapping.getEmailConfig());
		mapping.save();
	}

	@Override
	public JEMHEnabledMsgFilterEntity createMessageFilter(JEMHConfigEntity config, String key) {
		// The key is passed at create time so the inserted row carries it from the start.
		JEMHEnabledMsgFilterEntity entity = ao.create(JEMHEnabledMsgFilterEntity.class,
				new DBParam[] { new DBParam("MSG_FILTER_KEY", key) });
		entity.setConfiguration(config);
		updateEntityCreationDetails(entity);
		entity.save();
		return entity;
	}

	@Override
	public void delete(JEMHEnabledMsgFilterEntity e) {
		ao.delete(new RawEntity[] { e });
	}

	@Override
	public List<JEMHProfileEntity> getAllProfiles() {
		// Arrays.asList gives a fixed-size view. Adding or removing throws
		// UnsupportedOperationException.
		return Arrays.asList(ao.find(JEMHProfileEntity.class));
	}

	/**
	 * This listing also deletes every profile whose name is null or empty, so it writes as well as
	 * reads. A null ao yields an empty list.
	 */
	@Override
	public List<String> getAllNames() {
		List<String> names = new ArrayList<String>();
		if (ao != null) {
			JEMHProfileEntity[] result = ao.find(JEMHProfileEntity.class);
			if (result != null) {
				for (JEMHProfileEntity aPartialConfig : result) {
					String aName = aPartialConfig.getName();
					if ((aName == null) || (aName.length() == 0)) {
						// Remove profiles without a name
						ao.delete(new RawEntity[] { aPartialConfig });
					} else {
						names.add(aName);
					}
				}
			}
		}
		return names;
	}

	@Override
	public JEMHProfileEntity getProfileByName(String profileName) {
		// With duplicate names only the first row found is returned, and the query sets no order.
		// Returns null when no profile has the name.
		Query q = Query.select().where("NAME=?", profileName);
		JEMHProfileEntity[] profiles = ao.find(JEMHProfileEntity.class, q);
		JEMHProfileEntity profile = null;
		if (profiles.length > 0) {
			profile = profiles[0];
			// A missing UPDATED value is backfilled and saved here, so this lookup can write.
			if (profile.getUpdated() == null) {
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				LOG.debug("Defaulting profile #" + profile.getID() + "with empty UPDATE field, setting to: " + ts.toString());
				profile.setUpdated(ts);
				profile.save();
			}
		}
		return profile;
	}

	@Override
	public JEMHProfileEntity getProfileById(Integer profileId) {
		JEMHProfileEntity profile = ao.get(JEMHProfileEntity.class, profileId);
		if (profile != null) {
			// As in getProfileByName, a lookup by id backfills a missing UPDATED value.
			if (profile.getUpdated() == null) {
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				LOG.debug("Defaulting profile #" + profileId + "with empty UPDATE field, setting to: " + ts.toString());
				profile.setUpdated(ts);
				profile.save();
			}
		}
		return profile;
	}

	@Override
	public JEMHProfileEntity[] getProfilesInGroup(String profileGroupKey) {
		Query q = Query.select().where("GROUP_KEY = ?", profileGroupKey);
		// Null or empty selects ungrouped profiles. The SQL comparison GROUP_KEY = NULL would
		// match no rows.
		if ((profileGroupKey == null) || (profileGroupKey.isEmpty()))
			q = Query.select().where("GROUP_KEY IS NULL");
		JEMHProfileEntity[] groupProfiles = ao.find(JEMHProfileEntity.class, q);
		return groupProfiles;
	}

	/**
	 * Configs hold the link to their profile, so each config is deleted before the profile it
	 * points to. Deleting a group default also deletes every member of its group. A null profile
	 * is ignored.
	 */
	@Override
	public void delete(JEMHProfileEntity profile) {
		if (profile != null) {
			// Remove also the reference profiles in this profile's group and the
			// group configurations if necessary ...
			if (profile.isGroupDefault()) {
				ProfileGroupHelper pgh = new ProfileGroupHelper(this);
				ProfileGroupHelper.ProfileEntityGroupData profileGroupMap = pgh.getGroupedProfileMap();
				Map<JEMHProfileEntity, List<JEMHProfileEntity>> groupMap = profileGroupMap.getGroupEntitiesMap();
				if (groupMap != null) {
					// The group map is keyed by profile entity, so this lookup relies on entity
					// equality.
					List<JEMHProfileEntity> members = groupMap.get(profile);
					if (members != null) {
						for (JEMHProfileEntity aProfile : members) {
							// Delete config children of the profile too
							if (aProfile.getConfiguration() != null) {
								this.delete(aProfile.getConfiguration());
							}
							ao.delete(new RawEntity[] { aProfile });
						}
					}
				}
			}
			if (profile.getConfiguration() != null) {
				this.delete(profile.getConfiguration());
			}
			ao.delete(new RawEntity[] { profile });
		}
	}

}
