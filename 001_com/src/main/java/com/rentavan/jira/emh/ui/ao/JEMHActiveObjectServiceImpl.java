/*
 * Persists and queries the program's Active Objects entities for the rest of the code. These cover
 * mail-handling profiles and their configuration trees, inbound and outbound audit records,
 * notification history, listener and template mappings, blacklists, directive sets, usage
 * statistics, attachment tags and limits. Most create helpers stamp the creating user and time
 * through updateEntityCreationDetails. Delete helpers remove child rows before their parent, since
 * each child holds a reference to it. Profile edits go through saveJEMHConfigEntity, which bumps
 * the owning profile's revision and refreshes its cache entry. Searches assemble Query where
 * clauses in date-range variants, and many raw SQL statements are retried with double-quoted
 * column names when the unquoted form throws.
 */
package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.adapter.jackson.ObjectMapper;
import com.atlassian.cache.CacheManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Iterables;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.ThemeBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.engine.ProfileGroupHelper;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.html.HTMLConversionManager;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.net.ldap.DTObuilder;
import com.rentavan.jira.emh.rest.PagedResponseBean;
import com.rentavan.jira.emh.rest.ui.auditing.AuditSearchResultBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.NotificationHistorySearchDto;
import com.rentavan.jira.emh.rest.ui.model.NotificationSourceAuditEventBean;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.SearchResponse;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.cache.IJEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.service.cache.IJEMHCachedUserMacro;
import com.rentavan.jira.emh.service.cache.JEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.service.scheduler.jobs.UsageDataMigrationJob;
import com.rentavan.jira.emh.ui.JemhStaticAccessorImpl;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl.DatabaseType;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity.JEMHAttachmentTagType;
import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;
import com.rentavan.jira.emh.ui.ao.export.ProfileHydrationManager;
import com.rentavan.jira.emh.ui.ao.export.ProfileVersionMismatchException;
import com.rentavan.jira.emh.ui.ao.export.TemplateHydrationManager;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.xml.bind.JAXBException;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Marked for Active Objects transaction handling and registered as a Spring component. The public
 * methods implement IJEMHActiveObjectService, and several of them call one another, for example
 * the profile delete cascading into the configuration delete.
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
	/**
	 * Column names of the usage history rollup tables. The usage queries further down spell the
	 * same names out as literals, such as "DAY_VALUE = ?" in addHourlyUsage, so renaming a column
	 * means changing both places.
	 */
	public static final String HOUR = "HOUR_VALUE";
	public static final String DAY = "DAY_VALUE";
	public static final String MONTH = "MONTH_VALUE";
	private static final String SQL_TRUE = "1 = 1";
	private static final String SQL_TRUE_ALTERNATIVE = "\"1 = 1\"";
	/**
	 * Thirty minutes in milliseconds (30 × 60 × 1000 = 1,800,000). createUserSignup and
	 * getUsersHeldAuditHistory purge signup rows created before now minus this value.
	 */
	private static final long USER_SIGNUP_TIMEOUT = 1800000L;
	private static final String CREATED_DESC = "CREATED DESC";
	private static final String UPDATED_DESC = "UPDATED DESC";
	private static final String ID_ASC = "ID ASC";
	/** Active objects instance */
	private ActiveObjects ao;
	/**
	 * Jira application properties. A new configuration reads its comment size limit and its
	 * attachment option from here in setupDefaultConfiguration.
	 */
	private ApplicationProperties fApplicationProperties;
	/** Disk based audit log service */
	private JEMHDataService fDataService;
    /** JIRA Component access */
	private JiraStaticAccessor fJiraStaticAccessor;
	/** Audit event delete status */
	private final PurgeStatus fPurgeStatus = new PurgeStatus();
	/**
	 * Supplies the message filter providers that a new configuration enables, and is passed to
	 * ProfileHydrationManager when a profile is copied.
	 */
	private JEMHModuleFactory fModuleFactory;
	/**
	 * Ad-hoc security reads and writes are delegated to this manager. setGlobalAdHocSecurity
	 * passes a null project to it to mean the global setting.
	 */
	private DefaultAdHocNotificationConfigManager fAdHocConfigMgr;
	/**
	 * Reports the running Jira version and whether Jira is cluster licensed, values recorded with
	 * each install history row.
	 */
	private JiraDataAccessor fJiraDataAccessor;
	/** JIRA authentication context */
	private JiraAuthenticationContext fJiraAuthenticationContext;
	/**
	 * License manager handed on to JEMHSupport and ProfileHydrationManager; no method of this
	 * class reads it directly.
	 */
	private PluginLicenseManager fPlm;
	/**
	 * Resolves issue event type ids to display names when outbound audit results are labelled in
	 * retrieveSourceType.
	 */
	private EventTypeManager fEventTypeManager;
	private IJEMHVelocityManager fVelocityManager;
	/**
	 * Looks up projects by key when usage rows are rolled up into hourly, daily and monthly rows.
	 */
	private ProjectManager fProjectManager;
	/**
	 * Default retention and filter windows in their short text form. getAuditConfigEntity writes
	 * the same values as literals when it creates the audit config row.
	 */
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
	 *
     * The status id is joined into the text once, not bound as a parameter. There is a leading
     * space but no trailing one, so callers append "AND" directly, giving " (STATUS_ID = <id> OR
     * REPROCESSED = true)AND CREATED > ?".
	 */
	private static final String RE_PROCESSED_STATUS_QUERY = " (STATUS_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingStatus.RE_PROCESSED.id() + " OR REPROCESSED = true)";
	/**
	 * Matches forwarded mail either by outcome id or by the boolean FORWARDED flag, so rows
	 * recorded in either form are found. There is no leading or trailing space, so callers append
	 * "AND" straight after the closing bracket, e.g. "(PROCESS_OUTCOME_ID = <id> OR FORWARDED =
	 * true)AND CREATED > ?".
	 */
	private static final String FORWARDED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.id() + " OR FORWARDED = true)";
	/**
	 * Same shape as the forwarded fragment, for rejected mail: the outcome id or the REJECTED
	 * flag. The id is joined into the text once, not bound as a parameter.
	 */
	private static final String REJECTED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED.id() + " OR REJECTED = true)";
	// Variants for databases that store booleans as bits
	private static final String BIT_RE_PROCESSED_STATUS_QUERY = " (STATUS_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingStatus.RE_PROCESSED.id() + " OR REPROCESSED = 1)";
	/**
	 * Chosen instead of FORWARDED_OUTCOME_QUERY when getDatabaseType reports Oracle or Microsoft
	 * SQL, comparing the flag with 1 rather than true.
	 */
	private static final String BIT_FORWARDED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.id() + " OR FORWARDED = 1)";
	/**
	 * Bit form of the rejected fragment, used on the same two database types as the other bit
	 * variants.
	 */
	private static final String BIT_REJECTED_OUTCOME_QUERY = "(PROCESS_OUTCOME_ID = "
			+ IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED.id() + " OR REJECTED = 1)";
	private static final String AND = "AND";
	/**
	 * Built in the constructor around this service, and used there to create fConfigHelper.
	 */
	private JEMHSupport fSupport;
	/**
	 * Supplies the running plugin version that updateInstallHistoryIfRequired compares against the
	 * newest install history row.
	 */
	private IJEMHSystemConfigHelper fConfigHelper;
	/**
	 * Starts null; getCacheManager fills it from the static accessor on first use.
	 */
	private IJEMHCacheManager fCacheManager;

	/**
	 * Spring injects the collaborators. The application properties and the authentication context
	 * are not injected but fetched from ComponentAccessor, and the JEMHSupport and system config
	 * helper are built here from the injected services.
	 */
	@Autowired
	public JEMHActiveObjectServiceImpl(JEMHModuleFactory jemhModuleFactory, @ComponentImport ActiveObjects activeObjects,
			JiraStaticAccessor jsa, JEMHDataService dataService, DefaultAdHocNotificationConfigManager adhocConfigMgr,
			JiraDataAccessor jiraDataAccessor, @ComponentImport PluginLicenseManager plm,
			@ComponentImport CacheManager cacheManager, EventTypeManager etm, IJEMHVelocityManager velocityManager,
			@ComponentImport ProjectManager projectManager, APIAccessor apiAccessor) {
		ao = activeObjects;
		this.fModuleFactory = jemhModuleFactory;
		fApplicationProperties = ComponentAccessor.getApplicationProperties();
		fDataService = dataService;
		fJiraStaticAccessor = jsa;
		fJiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		this.fJiraDataAccessor = jiraDataAccessor;
		this.fAdHocConfigMgr = adhocConfigMgr;
		this.fPlm = plm;
		this.fEventTypeManager = etm;
		this.fVelocityManager = velocityManager;
		// JEMHSupport receives this service itself, so it reads support and configuration entities
		// through the same Active Objects instance as the rest of this class.
		this.fSupport = new JEMHSupport(this, dataService, jiraDataAccessor, plm, velocityManager);
		this.fConfigHelper = new DefaultJEMHSystemConfigHelper(fSupport);
		this.fProjectManager = projectManager;
	}

	/**
	 * Fetched from the static accessor on every call rather than held in a field, and handed to
	 * ProfileHydrationManager when profiles are copied.
	 */
	private IJEMHAdviceManager getAdviceManager() {
		return JemhStaticAccessorImpl.getInstance().getAdviceManager();
	}

	/**
	 * Every cache flush, refresh and lookup in this class goes through this getter, not the field,
	 * so the cache manager is resolved before first use even though it is not injected.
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
		// Flushes Active Objects' cached values for the entity so the next read comes from the
		// database; recoverAuditConfigEntity relies on this before it re-reads the audit config.
		ao.flush(new RawEntity[] { e });
	}

	@Override
	public JEMHProfileEntity createProfile() {
		// The profile row is created empty and then stamped and saved with creation details; the
		// caller fills in the name and the rest.
		JEMHProfileEntity entity = ao.create(JEMHProfileEntity.class, new DBParam[0]);
		updateEntityCreationDetails(entity);
		return entity;
	}

	/**
	 * Builds a complete new profile: the profile row at revision 0, a configuration with defaults
	 * and its message filters, a default project mapping with three body delimiter regexps, and an
	 * email config for that mapping. remoteUser must be non-null, as its key becomes the creator
	 * and the configuration's privileged and forward user.
	 */
	@Override
	public JEMHProfileEntity addProfile(String name, String description, Integer readiness, ApplicationUser remoteUser) {
		// One timestamp is shared by the profile and its configuration so both show the same
		// creation instant.
		Timestamp NOW = new Timestamp(System.currentTimeMillis());
		JEMHProfileEntity aProfile = ao.create(JEMHProfileEntity.class, new DBParam[0]);
		aProfile.setCreated(NOW);
		aProfile.setCreatedBy(remoteUser.getKey());
		aProfile.setName(name);
		aProfile.setDescription(description);
		aProfile.setReadiness(readiness);
		aProfile.setRevision(0);

		// Saved with a null profile argument, so only the entity is stamped and saved and the
		// revision stays 0; passing the profile itself would bump it to 1.
		saveJEMHConfigEntity(aProfile, null);

		// createJEMHConfigEntity already inserts and stamps the row; the defaults below are then
		// written onto it.
		JEMHConfigEntity config = this.createJEMHConfigEntity();
		config.setCreated(NOW);
		// setupDefaultConfiguration saves the configuration and creates its field processor and
		// message filter children, all pointing at this configuration.
		this.setupDefaultConfiguration(config, remoteUser);

		// The link to the profile is set after setupDefaultConfiguration has already saved the
		// row, so the save that follows is what persists it.
		config.setJEMHProfileEntity(aProfile);

		saveJEMHConfigEntity(config, null);

		// Created after the configuration is saved, since the mapping stores a reference to it.
		JEMHProjectMappingEntity defMap = createDefaultProjectMapping(config);

		JEMHProjectEmailConfEntity emailConf = createPMEmailConfig();
		emailConf.setProjectMapping(defMap);

		// Default the built-in precedence, fingerprint and spam filters to "forward"
		JEMHProjectEmailConfEntity projectEmailConfEntity = defMap.getEmailConfig();

		// The forward defaults are applied only when the mapping does not already report an email
		// config. setDefaultPMConfiguration below writes the same three actions again to whatever
		// defMap.getEmailConfig() returns at that point.
		if (projectEmailConfEntity == null) {
			// Stored as one comma separated text, "bulk=forward,junk=forward,list=forward", one
			// precedence value per entry.
			emailConf.setPrecedenceActions(String.join(",", "bulk=forward", "junk=forward", "list=forward"));

			emailConf.setFingerprintAction(IJEMHDataTypes.FingerprintHandlingActions.forward.name());
			emailConf.setXspamFlagAction(IJEMHDataTypes.SpamHandling.forward.name());
		}

		// Saving persists the email config together with its link to defMap before
		// setDefaultPMConfiguration reads the mapping's email config.
		saveJEMHConfigEntity(emailConf, null);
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
	 * Fills a new configuration with its default settings, saves it with creation details, then
	 * adds the basic field processor and an enabled message filter for each internal provider
	 * except two. remoteAdminUser must be non-null, because its key becomes both the privileged
	 * user and the forward user.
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
		// Finds an issue key in a subject: an upper case letter, then at least one upper case
		// letter, underscore or digit, a dash and digits, all on word boundaries. "Re: ABC-123
		// printer" yields ABC-123; "A-1" does not match because the part before the dash needs two
		// characters.
		c.setSubjectIssueKeyRegexp("\\b[A-Z][A-Z_0-9]+-[0-9]+\\b");
		c.setHtmlExtractMethod(HTMLConversionManager.HTML_Converter.STANDARD_V2.name());
		c.setCommentHeaderCondition(IJEMHDataTypes.CommentHeaderCondition.nonJira.name());
		c.setForwardSubjectPrefixes("Fwd:,Fw:");
		c.setFromAddressParseOrder(IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom.name());
		c.setBodyFormatPreference(IJEMHDataTypes.ContentTypePreference.html.name());
		c.setProjectMappingEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins.name());
		// Stored as the enum ordinal, whereas the other enum settings here are stored by name, so
		// reordering the OperatingMode constants would change what existing rows mean.
		c.setOperatingMode(IJEMHDataTypes.OperatingMode.createAndComment.ordinal());
		c.setIssueCommentLimit(50);
		// The comment size cap is parsed from Jira's jira.text.field.character.limit property; a
		// value that is not a whole number throws NumberFormatException and aborts the whole
		// setup.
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
		// Blacklisted senders get the drop outcome by default.
		c.setBlacklistHandling(IJEMHDataTypes.BlacklistOutcomeHandling.drop.name());
		c.setIssueAttachmentsEnabled(true);
		// The value from jira.option.allowattachments replaces the true set on the line above, so
		// issue attachments follow the Jira option.
		c.setIssueAttachmentsEnabled(fApplicationProperties.getOption("jira.option.allowattachments"));
		// Replaces the earlier toWatcher value, so the stored CC handling is the two entries
		// "toWatcher,toCustomField".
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
		
		// Saves the configuration with creator and time before any child rows are created, so each
		// child can refer to a persisted row.
		updateEntityCreationDetails(c);

        // createFieldProcessorEntity inserts and saves the row; the name and configuration set
        // next are persisted by the following updateEntityCreationDetails call.
        JEMHFieldProcessorEntity basic = createFieldProcessorEntity();
        basic.setName(IJEMHFieldProcessorKeys.AvailableProcessors.basic.name());
        basic.setConfiguration(c);
		updateEntityCreationDetails(basic);
		
		// Providers without the InternalModuleMarker are not enabled here; they stay off for a new
		// configuration.
		List<IJEMHMessageFilterProvider> allProviders = fModuleFactory.getMessageFilterProviders();
		for (IJEMHMessageFilterProvider aProvider : allProviders) {
			if (aProvider instanceof InternalModuleMarker) {
				// Enable the internal providers, except the notification summary
				// action and the Exchange auto-response filter
				if (aProvider.getKey().equals("jemh-notificationsummary-action"))
					continue;
				if (aProvider.getKey().equals("jemh-exchange-autoresponse"))
					continue;
				// Each enabled filter is a row holding the provider key and the configuration it
				// belongs to.
				JEMHEnabledMsgFilterEntity aFilter = this.createMessageFilter(c, aProvider.getKey());
				updateEntityCreationDetails(aFilter);
			}
		}
	}

	/**
	 * Gives a new default mapping the attachment filter key shown, private agent comment
	 * visibility and forward filter actions. setDefaultPMFilterActions does nothing when the
	 * mapping has no email config yet, and the mapping is saved either way.
	 */
	private void setDefaultPMConfiguration(JEMHProjectMappingEntity mapping) {
		mapping.setAttFilters("jemh-attfilter-winmaildat");
		mapping.setAgentCommentVisibility(IJEMHDataTypes.JsdCommentVisibilityType.PRIVATE.name());
		setDefaultPMFilterActions(mapping.getEmailConfig());
		mapping.save();
	}

	@Override
	public JEMHEnabledMsgFilterEntity createMessageFilter(JEMHConfigEntity config, String key) {
		JEMHEnabledMsgFilterEntity entity = ao.create(JEMHEnabledMsgFilterEntity.class,
				new DBParam[] { new DBParam("MSG_FILTER_KEY", key) });
		entity.setConfiguration(config);
		updateEntityCreationDetails(entity);
		entity.save();
		return entity;
	}

	@Override
	public void delete(JEMHEnabledMsgFilterEntity e) {
		// Removes the filter row only.
		ao.delete(new RawEntity[] { e });
	}

	@Override
	public List<JEMHProfileEntity> getAllProfiles() {
		// Every profile row, in the order the database returns them.
		return Arrays.asList(ao.find(JEMHProfileEntity.class));
	}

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
		Query q = Query.select().where("NAME=?", profileName);
		JEMHProfileEntity[] profiles = ao.find(JEMHProfileEntity.class, q);
		JEMHProfileEntity profile = null;
		if (profiles.length > 0) {
			profile = profiles[0];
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
		if ((profileGroupKey == null) || (profileGroupKey.isEmpty()))
			q = Query.select().where("GROUP_KEY IS NULL");
		return ao.find(JEMHProfileEntity.class, q);
	}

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
					List<JEMHProfileEntity> members = groupMap.get(profile);
					if (members != null) {
						for (JEMHProfileEntity aProfile : members) {
							// Delete config children of the profile too
							if (aProfile.getConfiguration() != null) {
								// The configuration row holds the reference to its profile, so it
								// is deleted before the profile row that follows.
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

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#delete(com.rentavan.jira.emh.ui.ao.JEMHConfigEntity)
	 */
	@Override
	public void delete(JEMHConfigEntity conf) {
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
					// Each project mapping delete cascades further into workflow rules, custom
					// field defaults, regexps, rule mappings and the mapping's email config.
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
			for (JEMHCatchAddressEntity entity : catchAddressEntities) {
				delete(entity);
			}

			// Removed last, after every row that references it.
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
		// Flushes Active Objects' cached values for every entity, so later reads go to the
		// database.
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

		String xml = phm.exportProfileAsXml(getProfileById(configId));
		JEMHProfileEntity ret = phm.restoreProfileFromXml(xml);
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
		// Deletes the LDAP configuration row; configurations that refer to it can be found first
		// with getReferringConfigurations.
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
		// Returns null for an unknown id.
		return ao.get(JEMHLDAPConfigEntity.class, entity);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getAllLdapConfigs()
	 */
	@Override
	public JEMHLDAPConfigEntity[] getAllLdapConfigs() {
		// Newest configuration first by CREATED.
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
		String jiraVersion = fJiraDataAccessor.getJiraVersion();
		boolean isDcLicensed = fJiraDataAccessor.isJiraClusterLicensed();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());

		if (fConfigHelper != null) {
			String currentJEMHVersion = fConfigHelper.getJemhVersion();

			if (currentJEMHVersion != null) {
				// Read newest first, so only the latest recorded version is compared, not any
				// earlier ones.
				JEMHInstallHistoryEntity[] previousJEMHVersions = getPreviousJEMHInstallVersions();

				if (previousJEMHVersions.length != 0) {
					if (!previousJEMHVersions[0].getJemhVersion().equals(
							currentJEMHVersion)) {
						LOG.debug("Creating new JEMH install history entity");

						JEMHInstallHistoryEntity createdEntity = createJEMHInstallHistoryEntity(
								currentJEMHVersion, jiraVersion, isDcLicensed,
								currentTime);

						// Removes the row just created if an earlier row for the same version was
						// written within the last minute.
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

		// Trimming runs on every call, even when no plugin version is known.
		deleteOldJEMHInstallHistoryEntities();
	}

	/**
	 * Inserts the row with all four columns at creation time. If the unquoted column names throw,
	 * the same insert is retried with double-quoted names, and a failure of that second insert
	 * propagates.
	 */
	private JEMHInstallHistoryEntity createJEMHInstallHistoryEntity(
			String jemhVersion, String jiraVersion, boolean isDcLicensed,
			Timestamp timeInstalled) {
		JEMHInstallHistoryEntity createdEntity = null;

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
	 * Finds rows for the same version installed within the last 60,000 ms, highest id first. If
	 * there is more than one and any has a lower id than createdEntity, createdEntity is deleted.
	 * Example: rows 41 and 42 both for one version inside the minute with createdEntity 42: 42
	 * equals 42, then 42 > 41, so row 42 is removed and 41 stays.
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
			// The window is strictly after one minute ago, so a row written exactly 60,000 ms
			// earlier is not counted as a duplicate.
			Query query = Query
					.select()
					.where("JEMH_VERSION = ? AND INSTALL_TIMESTAMP > ? ",
							createdEntity.getJemhVersion(), oneMinAgo)
					.order("ID DESC");

			JEMHInstallHistoryEntity[] installHistoryEntities = ao.find(
					JEMHInstallHistoryEntity.class, query);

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
	 * Reads all install history newest first so that positions 6 and above are the older rows.
	 */
	private void deleteOldJEMHInstallHistoryEntities() {
		Query query = Query.select().order("ID DESC");

		JEMHInstallHistoryEntity[] installHistoryEntities = ao.find(
				JEMHInstallHistoryEntity.class, query);

		// keep only the six most recent entries
		if (installHistoryEntities.length > 6) {
			// With nine rows, indices 6, 7 and 8, the three lowest ids, are deleted and the six
			// newest remain.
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
		// Creates an empty support row; getSupport returns the first such row.
		return ao.create(JEMHSupportEntity.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService#getAllTestCaseEmails()
	 */
	@Override
	public List<JEMHTestCaseEmailEntity> getAllTestCaseEmails() {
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

			// The mapping's email config is deleted before the mapping because it holds the link
			// to the mapping.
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
		// Inserted and stamped with creation details; the caller sets the configuration link and
		// the rest.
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
		JEMHProjectMappingEntity defMap = ao
				.create(JEMHProjectMappingEntity.class);
		defMap.setDefault(true);
		defMap.setConfiguration(config);
		updateEntityCreationDetails(defMap);
		// Saved before the regexps are created so each can reference the mapping.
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

		// The \W after the day number and after the year each match one non-word character, such
		// as a comma, so the header must have that punctuation in those places.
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
		JEMHProjectMappingEntity parentMapping = entity.getProjectConfig();

		// Remove custom field defaults tied to this domain rule
		JEMHProjectCfDefault[] cfDefs = parentMapping.getProjectCustomFields();
		for (JEMHProjectCfDefault cfDef : cfDefs) {
			if (cfDef.getDomainRule() != null) {
				if (cfDef.getDomainRule().getID() == entity.getID()) {
					ao.delete(cfDef);
				}
			}
		}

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
		// Returns null for an unknown id.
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
	
	@Override
	public JEMHProjectKeywordMappingEntity createProjectKeywordMapping(final ProfileBean profileBean, final ProjectMappingItemBean projectMapping, 
				final ProjectKeywordMappingBean projectKeywordMappingBean) {
		final JEMHProjectMappingEntity parentProjectMappingEntity = ao.get(JEMHProjectMappingEntity.class, projectMapping.getId());
		final JEMHProjectKeywordMappingEntity keywordMappingEntity = ao.create(JEMHProjectKeywordMappingEntity.class);
		keywordMappingEntity.setProjectConfig(parentProjectMappingEntity);
		keywordMappingEntity.setKeywords(projectKeywordMappingBean.getKeywords());
		keywordMappingEntity.setDescription(projectKeywordMappingBean.getDescription());
		keywordMappingEntity.setIncludeBody(projectKeywordMappingBean.isIncludeBodyInSearch());
		keywordMappingEntity.setRulePriority(projectKeywordMappingBean.getRulePriority());
		keywordMappingEntity.setSortIndex(projectKeywordMappingBean.getSortIndex());
		if(keywordMappingEntity.getID() >= 0)
		{
			final JEMHProfileEntity currentProfile = getProfileById(profileBean.getProfileId()); 
			saveJEMHConfigEntity(keywordMappingEntity, currentProfile);
		}
		return keywordMappingEntity;
	}
	
	@Override
	public JEMHProjectDomainMappingEntity createProjectDomainMapping(ProfileBean profileBean, 
			final ProjectMappingItemBean projectMapping, 
			final ProjectDomainMappingBean projectDomainMappingBean)
	{
		final JEMHProjectMappingEntity parentProjectMappingEntity = ao.get(JEMHProjectMappingEntity.class, projectMapping.getId());
		final JEMHProjectDomainMappingEntity domainRuleEntity = ao.create(JEMHProjectDomainMappingEntity.class);
		domainRuleEntity.setProjectConfig(parentProjectMappingEntity);
		domainRuleEntity.setDomainRegexp(projectDomainMappingBean.getDomainRegexp());
		domainRuleEntity.setAddressee(projectDomainMappingBean.isAddressee());
		domainRuleEntity.setDescription(projectDomainMappingBean.getDescription());
		domainRuleEntity.setRulePriority(projectDomainMappingBean.getRulePriority());
		domainRuleEntity.setSortIndex(projectDomainMappingBean.getSortIndex());
		if(domainRuleEntity.getID() >= 0)
		{
			final JEMHProfileEntity currentProfile = getProfileById(profileBean.getProfileId()); 
			saveJEMHConfigEntity(domainRuleEntity, currentProfile);
		}		
		return domainRuleEntity;
	}

	@Override
	public void delete(final JEMHProjectGroupMappingEntity entity) {
		final JEMHProjectMappingEntity parentMapping = entity.getProjectConfig();
		
		
		final JEMHProjectCfDefault[] cfDefs = parentMapping.getProjectCustomFields();
		
		for (JEMHProjectCfDefault cfDef: cfDefs) {

			if (cfDef.getGroupRule() != null &&
					cfDef.getGroupRule().getID() == entity.getID()) {
				ao.delete(cfDef);
			}
		}
		
		final JEMHProjectEmailConfEntity emailConfig = entity.getEmailConfig();
		if (emailConfig != null) {
			ao.delete(emailConfig);
		}
		ao.delete(entity);
	}
	
	@Override
	public void delete (final JEMHProjectScriptMappingEntity entity) {
		final JEMHProjectMappingEntity parentMapping = entity.getProjectConfig();
		
		
		final JEMHProjectCfDefault[] cfDefs = parentMapping.getProjectCustomFields();
		
		for (JEMHProjectCfDefault cfDef: cfDefs) {

			if (cfDef.getScriptRule() != null &&
					cfDef.getScriptRule().getID() == entity.getID()) {
				ao.delete(cfDef);
			}
		}
		
		final JEMHProjectEmailConfEntity emailConfig = entity.getEmailConfig();
		if (emailConfig != null) {
			ao.delete(emailConfig);
		}
		ao.delete(entity);
	}
	
	@Override
	public JEMHProjectScriptMappingEntity getProjectScriptMappingById (final Integer id) {
		return ao.get(JEMHProjectScriptMappingEntity.class, id);
	}
	
	@Override
	public JEMHProjectScriptMappingEntity createProjectScriptMapping (final String script, final String language) {
		
		String textOfScript = script;
		
		if (textOfScript == null) {
			if (language.equals("Groovy")) {
				textOfScript = fDataService.getScriptPMRuleGroovy();
			} else {
				textOfScript = fDataService.getScriptPMRuleEcma();
			}
		}
		
		final JEMHProjectScriptMappingEntity mapping = ao.create (JEMHProjectScriptMappingEntity.class, 
				new DBParam("SCRIPT", textOfScript), new DBParam ("LANGUAGE", language));
		updateEntityCreationDetails (mapping);
		
		
		return mapping;
	}
	
	@Override
	public JEMHProjectScriptMappingEntity createProjectScriptMapping(final ProfileBean profileBean, 
				final ProjectMappingItemBean projectMapping, final ProjectScriptMappingBean projectScriptMappingBean) {
		final JEMHProjectMappingEntity parentProjectMappingEntity = ao.get(JEMHProjectMappingEntity.class, projectMapping.getId());
		
		final JEMHProjectScriptMappingEntity projectScriptMappingEntity = ao.create(JEMHProjectScriptMappingEntity.class);
		projectScriptMappingEntity.setScript(projectScriptMappingBean.getScript());
		projectScriptMappingEntity.setDescription(projectScriptMappingBean.getDescription());
		projectScriptMappingEntity.setLanguage(projectScriptMappingBean.getLanguage());
		projectScriptMappingEntity.setEngine(projectScriptMappingBean.getEngine());
		projectScriptMappingEntity.setRulePriority(projectScriptMappingBean.getRulePriority());
		projectScriptMappingEntity.setSortIndex(projectScriptMappingBean.getSortIndex());
		projectScriptMappingEntity.setProjectConfig(parentProjectMappingEntity);
		
		if(projectScriptMappingEntity.getID() >= 0)
		{
			final JEMHProfileEntity currentProfile = getProfileById(profileBean.getProfileId()); 
			saveJEMHConfigEntity(projectScriptMappingEntity, currentProfile);
		}		
		return projectScriptMappingEntity;
	}
	
	@Override
	public JEMHProjectGroupMappingEntity getProjectGroupMappingById(final Integer key) { 
		return ao.get(JEMHProjectGroupMappingEntity.class, key);
	}	
	
	@Override
	public JEMHProjectGroupMappingEntity createProjectGroupMapping(final String regexp) {
		final JEMHProjectGroupMappingEntity mapping = ao.create(JEMHProjectGroupMappingEntity.class);
		mapping.setGroup(regexp);
		updateEntityCreationDetails (mapping);
		
		return mapping;
	}
	
	@Override
	public JEMHProjectGroupMappingEntity createProjectGroupMapping(final ProfileBean profileBean, final ProjectMappingItemBean projectMapping, 
			final ProjectGroupMappingBean projectGroupMappingBean) {
		final JEMHProjectMappingEntity parentProjectMappingEntity = ao.get(JEMHProjectMappingEntity.class, projectMapping.getId());
		final JEMHProjectGroupMappingEntity projectGroupMappingEntity = ao.create(JEMHProjectGroupMappingEntity.class);
		projectGroupMappingEntity.setProjectConfig(parentProjectMappingEntity);
		projectGroupMappingEntity.setGroup(projectGroupMappingBean.getGroup());
		projectGroupMappingEntity.setDescription(projectGroupMappingBean.getDescription());
		projectGroupMappingEntity.setRulePriority(projectGroupMappingBean.getRulePriority());
		projectGroupMappingEntity.setSortIndex(projectGroupMappingBean.getSortIndex());
		if(projectGroupMappingEntity.getID() >= 0)
		{
			final JEMHProfileEntity currentProfile = getProfileById(profileBean.getProfileId()); 
			saveJEMHConfigEntity(projectGroupMappingEntity, currentProfile);
		}		
		return projectGroupMappingEntity;
	}
	
	@Override
	public JEMHProjectKeywordMappingEntity createProjectKeywordMapping(final String csvKeywords) {
		final JEMHProjectKeywordMappingEntity mapping = ao.create(JEMHProjectKeywordMappingEntity.class);
		mapping.setKeywords(csvKeywords);
		updateEntityCreationDetails (mapping);
		
		return mapping;
	}	
	
	@Override
	public JEMHProjectKeywordMappingEntity getProjectKeywordMappingById(final Integer id) {
		return ao.get(JEMHProjectKeywordMappingEntity.class, id);
	}	

	
	@Override
	public void delete(final JEMHProjectKeywordMappingEntity keywordMapping) {
		final JEMHProjectMappingEntity parentMapping = keywordMapping.getProjectConfig();
		final JEMHProjectCfDefault[] cfDefs = parentMapping.getProjectCustomFields();
		
		for (JEMHProjectCfDefault cfDef: cfDefs) {

			if (cfDef.getKeywordRule() != null &&
					cfDef.getKeywordRule().getID() == keywordMapping.getID()) {
				ao.delete(cfDef);
			}
		}
		final JEMHProjectEmailConfEntity emailConfig = keywordMapping.getEmailConfig();
		if (emailConfig != null) {
			ao.delete(emailConfig);
		}
		ao.delete(keywordMapping);
	}
	
	@Override
	public JEMHNagiosConfigurationEntity createNagiosConfigurationEntity() {
		
		// Stamped with creator and time and saved by updateEntityCreationDetails before it is
		// returned.
		final JEMHNagiosConfigurationEntity entity = ao.create(JEMHNagiosConfigurationEntity.class);
		
		updateEntityCreationDetails(entity);
		
		return entity;
	}
	
	@Override
	public JEMHNagiosConfigurationEntity getNagiosConfigurationById(final Integer entity) {
		return ao.get(JEMHNagiosConfigurationEntity.class, entity);
	}
	
	@Override
	public JEMHNagiosPhraseSetEntity createNagiosPhraseSetEntity() {
		
		// Inserted, stamped and saved; the caller links it to a Nagios configuration.
		final JEMHNagiosPhraseSetEntity entity = ao.create(JEMHNagiosPhraseSetEntity.class);
		
		updateEntityCreationDetails(entity);
		return entity;
	}
	
	@Override
	public JEMHNagiosPhraseSetEntity getNagiosPhraseSetById(final Integer entity) {
		return ao.get(JEMHNagiosPhraseSetEntity.class, entity);
	}
	
	@Override
	public JEMHNagiosRelatedPhraseEntity createNagiosRelatedPhraseEntity() {
		
		// Inserted, stamped and saved; the caller links it to a phrase set.
		final JEMHNagiosRelatedPhraseEntity entity = ao.create(JEMHNagiosRelatedPhraseEntity.class);
		
		updateEntityCreationDetails(entity);
		
		return entity;
	}
	
	@Override
	public JEMHNagiosRelatedPhraseEntity getNagiosRelatedPhraseById(final Integer entity) {
		return ao.get(JEMHNagiosRelatedPhraseEntity.class, entity);
	}

	@Override
	public void delete(final JEMHAliasEntity toDelete) {
		// Null is ignored.
		if (toDelete != null) {
			ao.delete(toDelete);
		}
	}
	
	@Override
	public JEMHAliasEntity getAliasById(final Integer entity) {
		return ao.get(JEMHAliasEntity.class, entity);
	}
	
	@Override
	public JEMHAliasEntity createAliasEntity() {
		
		// Inserted, stamped and saved; the caller links it to a configuration.
		final JEMHAliasEntity entity = ao.create(JEMHAliasEntity.class);
		
		updateEntityCreationDetails(entity);
		
		return entity;
	}
	
	@Override
	public JEMHConfigEntity getConfigurationById(final int entity) {
		// Returns null for an unknown id.
		return ao.get(JEMHConfigEntity.class, entity);
	}
	
	@Override
	public JEMHCustomFieldDefaultEntity getDefaultCFValueById(final Integer entity) {
		return ao.get(JEMHCustomFieldDefaultEntity.class, entity);
	}
	
	@Override
	public void delete(final JEMHCustomFieldDefaultEntity toDelete) {
		ao.delete(toDelete);
	}
	
	@Override
	public JEMHCustomFieldDefaultEntity createDefaultCFValueEntity() {
		// Unlike most creators here, the row is not stamped with creation details.
		return ao.create(JEMHCustomFieldDefaultEntity.class);
	}
	
	@Override
	public void delete(JEMHFieldProcessorEntity toDelete) {
		ao.delete(toDelete);
	}

	
	@Override
	public JEMHFieldProcessorEntity createFieldProcessorEntity() {
		// Inserted, stamped and saved; setupDefaultConfiguration then names it and links it to the
		// configuration.
		final JEMHFieldProcessorEntity entity = ao.create(JEMHFieldProcessorEntity.class);
		updateEntityCreationDetails(entity);
	return entity;
	}
	
	@Override
	public JEMHFieldProcessorEntity getFieldProcessorById(final Integer entity) {
		return ao.get(JEMHFieldProcessorEntity.class, entity);
	}
	
	@Override
	public JEMHAliasEntity[] getAllAliases() {
		// All alias rows across all configurations.
		return ao.find(JEMHAliasEntity.class);
	}

	/**
	 * Stamps createdBy and updatedBy with the logged in user's key, or "SYSTEM" when the call runs
	 * without a logged in user, sets created and updated to the same instant, and saves. Create
	 * helpers that call it therefore return a persisted row.
	 */
	private void updateEntityCreationDetails(final JEMHEntity e)
	{
		final JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
		final ApplicationUser user = authContext.getLoggedInUser();
		if (user != null) {
			e.setCreatedBy(user.getKey());			
			e.setUpdatedBy(user.getKey());
		} else {
			e.setCreatedBy("SYSTEM");
			e.setUpdatedBy("SYSTEM");
		}
		final Timestamp now = new Timestamp(System.currentTimeMillis());
		e.setCreated(now);
		e.setUpdated(now);
		e.save();
	}
	
	/**
	 * Like updateEntityCreationDetails but leaves the created fields untouched; updateLimit uses
	 * it when a limit's value changes.
	 */
	private void updateEntityUpdateDetails(final JEMHEntity e)
	{
		final JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
		final ApplicationUser user = authContext.getLoggedInUser();
		if (user != null) {	
			e.setUpdatedBy(user.getKey());
		} else {
			e.setUpdatedBy("SYSTEM");
		}
		final Timestamp now = new Timestamp(System.currentTimeMillis());
		e.setUpdated(now);
		e.save();
	}
	
	@Override
	public JEMHAuditEventEntity[] getCurrentAuditEvents(final int pageSize, final int offset) {
		final Query query = Query.select()
				.order("CREATED DESC")
				.offset(offset)
				.limit(pageSize);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHAuditEventEntity[] getAuditEventsByQuery(final String queryString, final int maximum) {
		final Query query = Query.select().where(queryString)
				.order("ID ASC")
				.limit(maximum);
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHNotificationSourceAuditEntity[] getCurrentOutboundAuditEvents(final int pageSize, final int offset) {
		final Query query = Query.select()
				.order("CREATED DESC")
				.offset(offset)
				.limit(pageSize);
		
		return ao.find(JEMHNotificationSourceAuditEntity.class, query);
	}
	
	@Override
	public JEMHAuditEventEntity[] getCurrentAuditEvents(final Project scopedToProject, final int pageSize) {
		final Query query = Query.select()
				.where("PROJECT = ?", scopedToProject.getKey())
				.order("CREATED DESC")
				.limit(pageSize);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}

	
	@Override
	public JEMHAuditEventEntity[] getNewAuditEvents(final Integer lastReadId, final int limit) {
		final Query query = Query.select()
				.where("ID > ?", lastReadId)
				.order("CREATED DESC")
				.limit(limit);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHAuditEventEntity[] getNewAuditEvents(final Project scopedToProject, final Integer lastReadId, final int limit) {
		final Query query = Query.select()
				.where("ID > ? AND PROJECT = ?", lastReadId, scopedToProject.getKey())
				.order("CREATED DESC")
				.limit(limit);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}	
	
	@Override
	public JEMHAuditEventEntity[] getAuditEventsUpTo(Integer id, int limit) {
		final Query query = Query.select()
				.where("ID <= ?", id)
				.order("CREATED DESC")
				.limit(limit);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHAuditEventEntity[] getAuditEventsForSender(String sender, int limit) {
		final Query query = Query.select()
				.where ("FROM_ADDRESS = ?", sender)
				.order("CREATED DESC")
				.limit(limit);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHAuditEventEntity[] getAuditEventsForIssueKey(String key, int limit) {
		JEMHAuditEventEntity[] ret = null;
		
		
		try {
			final String wcKey =  '%' + key.trim() + '%';
			final Query query = Query.select()
					.where("CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR UPDATED_ISSUES LIKE ? OR ISSUE_KEY = ?", wcKey, wcKey, wcKey, key)
					.limit(limit);
			
			ret = ao.find(JEMHAuditEventEntity.class, query);
			
			List<JEMHAuditEventEntity> matches = new ArrayList<>();
			//Make sure we only return matches where the returned issue is on comma boundaries
			for (JEMHAuditEventEntity jemhAuditEventEntity : ret) {
				String createdIssues = jemhAuditEventEntity.getCreatedIssues();
				String commentedIssues = jemhAuditEventEntity.getCommentedIssues();
				String updatedIssues = jemhAuditEventEntity.getUpdatedIssues();
				String issueKey = jemhAuditEventEntity.getIssueKey();
				if (isKeyMatch(key, createdIssues)) {
					matches.add(jemhAuditEventEntity);
				} else if (isKeyMatch(key, commentedIssues)) {
					matches.add(jemhAuditEventEntity);
				} else if (isKeyMatch(key, updatedIssues)) {
					matches.add(jemhAuditEventEntity);
				} else if (isKeyMatch(key, issueKey)) {
					matches.add(jemhAuditEventEntity);
				} else {
					//add some diagnostics
					final String msg = "ignoring [created: " + (createdIssues != null) + "] " +
							"[commented: " + (commentedIssues != null) + "] " +
							"[updated: " + (updatedIssues != null) + "] " +
							"[issuekey: " + (issueKey != null) +"]";
					
					LOG.info(msg);
				}
			}
			
			
			// Rebuilt to hold only the rows that passed the comma-boundary filter.
			ret = new JEMHAuditEventEntity[matches.size()];
			
			matches.toArray(ret);
		} catch (Exception e) {
			LOG.error("unable to get audit events: " + e.getLocalizedMessage());
			ret = new JEMHAuditEventEntity[0];
		}
		
		return ret;
		
		
		
	}

	/**
	 * True when the text is the key itself, contains the key followed by a comma, or ends with the
	 * key. For key ABC-1: "ABC-1", "ABC-1,ABC-7" and "ABC-7,ABC-1" match; "ABC-12" and null do
	 * not.
	 */
	private boolean isKeyMatch(String key, String possibleCsv) {
		boolean match = false;
		if (possibleCsv != null) {
			if (       (possibleCsv.equals(key) 							    // matches key
					||  possibleCsv.contains(key + ",") 					// matches aaa,key,key...
					||  possibleCsv.endsWith(key))) {						// matches aaa,bbb,key
				match = true;
			}
		}
		
		return match;
	}
	
	@Override
	public JEMHAuditEventEntity[] getAuditEvents(IncomingMailSearchDto searchDto) {
		Query query = buildAuditSearchQuery(searchDto);
		query = query.order("CREATED DESC").limit(searchDto.getPagingSize());
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}

    @Override
    public PagedResponseBean<AuditSearchResultBean> getAuditEventsForSearch(final IncomingMailSearchDto searchDto){

        final Query query = buildAuditSearchQuery(searchDto);

        int totalResults = ao.count(JEMHAuditEventEntity.class, query);

        query.order("CREATED" + " DESC");
        query.offset(searchDto.getOffset());
        query.limit(searchDto.getPagingSize());

        final JEMHAuditEventEntity[] pagedEvents = ao.find(JEMHAuditEventEntity.class, query);
        final AuditSearchResultBean[] searchResultBeans = new AuditSearchResultBean[pagedEvents.length];

        for(int i=0;i < pagedEvents.length;i++){
            searchResultBeans[i] = new AuditSearchResultBean(pagedEvents[i]);
        }

        return new PagedResponseBean<>(totalResults, searchDto.getPagingSize(), searchDto.getOffset(), searchResultBeans);
    }

    @Override
    public PagedResponseBean<NotificationSourceAuditEventBean> getOutboundAuditEventsForSearch(final NotificationHistorySearchDto searchDto) {

        int totalResults = 0;
        NotificationSourceAuditEventBean[] searchResultBeans = new NotificationSourceAuditEventBean[0];

        final Query query = buildOutboundAuditSearchQuery(searchDto);

        if(query != null) {
            totalResults = ao.count(JEMHNotificationSourceAuditEntity.class, query);

            query.order("CREATED" + " DESC");
            query.offset(searchDto.getOffset());
            query.limit(searchDto.getPagingSize());

            final JEMHNotificationSourceAuditEntity[] pagedEvents = ao.find(JEMHNotificationSourceAuditEntity.class, query);
            searchResultBeans = new NotificationSourceAuditEventBean[pagedEvents.length];

            for(int i=0;i < pagedEvents.length;i++){
                NotificationSourceAuditEventBean notificationSourceAuditEventBean = new NotificationSourceAuditEventBean(pagedEvents[i]);
                searchResultBeans[i] = retrieveSourceType(notificationSourceAuditEventBean);
            }
        }

        return new PagedResponseBean<>(totalResults, searchDto.getPagingSize(), searchDto.getOffset(), searchResultBeans);
    }

    @Override
    public NotificationSourceAuditEventBean retrieveSourceType(NotificationSourceAuditEventBean notificationSourceAuditEventBean){

        final String stringType = notificationSourceAuditEventBean.getSourceType();
        final long eventId = notificationSourceAuditEventBean.getSourceTypeId();

        try{

            final IJEMHDataTypes.NotificationSourceType type = IJEMHDataTypes.NotificationSourceType.valueOf(stringType);

            if(type.equals(IJEMHDataTypes.NotificationSourceType.ISSUE_EVENT)){
                final String issueEventName = getIssueEventNameFromId(eventId);
                notificationSourceAuditEventBean.setSourceType("Issue Event: " + issueEventName);
            }
            else if(type.equals(IJEMHDataTypes.NotificationSourceType.AD_HOC)){
                notificationSourceAuditEventBean.setSourceType("Ad-Hoc Notification");
            }
            else if(type.equals(IJEMHDataTypes.NotificationSourceType.POST_FUNCTION)){
                notificationSourceAuditEventBean.setSourceType("Post Function Notification");
            }
            else if(type.equals(IJEMHDataTypes.NotificationSourceType.USER_EVENT)){
                // The long source type id is narrowed to int for the user event switch.
                notificationSourceAuditEventBean.setSourceType(getFriendlyUserEventSourceNameFromEventId(Math.toIntExact(eventId)));
            }
        }
        catch(IllegalArgumentException e){
            // source type name is not a known NotificationSourceType
            notificationSourceAuditEventBean.setSourceType("Unknown Source");
        }

        return notificationSourceAuditEventBean;
    }

    /**
     * Asks the EventTypeManager for the type; an IllegalArgumentException from the lookup becomes
     * the text "Event type not found".
     */
    private String getIssueEventNameFromId(long eventId){

        try {
            final EventType matchingEventType = fEventTypeManager.getEventType(eventId);
            return matchingEventType.getName();
        }
        catch(IllegalArgumentException e){
            return "Event type not found";
        }
    }

    /**
     * Ids 0 to 4 map to fixed names and any other id keeps "unknown", always behind the "User
     * event: " prefix. Example: 2 returns "User event: Forgotten password"; 9 returns "User event:
     * unknown".
     */
    private String getFriendlyUserEventSourceNameFromEventId(final int userEventTypeId){

        String eventName = "unknown";

        switch(userEventTypeId){

            case 0:
                eventName = "User signup";
                break;
            case 1:
                eventName = "User created";
                break;
            case 2:
                eventName = "Forgotten password";
                break;
            case 3:
                eventName = "Forgotten username";
                break;
            case 4:
                eventName = "User cannot change password";
                break;
            default:
                // no-op
                break;
        }

        return "User event: " + eventName;
    }

    /**
     * Picks one criterion by the dto's search method. When the chosen method's value is missing,
     * for example PROFILE_ID with a null or zero profile id, it falls through to the date-only
     * query. Each branch yields a Query, and the optional project key restriction is then ANDed
     * on. getSearchMethod must be non-null, as equals is called on it.
     */
    private Query buildAuditSearchQuery(final IncomingMailSearchDto incomingMailSearchDto){

        Query query;

        if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.ID)
                && incomingMailSearchDto.getId() != null){
            final int i = incomingMailSearchDto.getId();
            query = Query.select().where("ID = ?", i);
        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.ISSUE_KEY)
                && incomingMailSearchDto.getIssueKey() != null){
            query = incomingMailIssueKey(incomingMailSearchDto);

        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.OUTCOME)
                && incomingMailSearchDto.getOutcome() != null){
            query = buildIncomingMailOutcomeQuery(incomingMailSearchDto);

        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.PROFILE_ID)
                && incomingMailSearchDto.getProfileId() != null
                && incomingMailSearchDto.getProfileId() > 0){
            query = incomingMailProfileId(incomingMailSearchDto);

        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.SENDER)
                && incomingMailSearchDto.getSender() != null){
            query = incomingMailSender(incomingMailSearchDto);

        }
        else if(incomingMailSearchDto.getSearchMethod().equals(IncomingMailSearchDto.SearchMethod.STATUS)
                && incomingMailSearchDto.getStatus() != null){
            query = buildIncomingMailStatusQuery(incomingMailSearchDto);

        }
        else {
            query = incomingMailDefault(incomingMailSearchDto);
        }

        if(query != null){
            incomingMailSetWhereClause(incomingMailSearchDto, query);
        }
        else{
            query = Query.select();
        }

        return query;
    }

    /**
     * Four variants covering which of the after and before dates are set. Both bounds are
     * exclusive, so an event created exactly at either instant is not matched.
     */
    private Query incomingMailProfileId(final IncomingMailSearchDto incomingMailSearchDto){

        Query query;

        if(incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null){
            query = Query.select().where(" PROFILE_ID = ? AND " +
                            "CREATED > ? AND CREATED < ?",
                    incomingMailSearchDto.getProfileId(),
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if(incomingMailSearchDto.getAfterDate() != null) {
            query = Query.select().where(" PROFILE_ID = ? AND " +
                            "CREATED > ?",
                    incomingMailSearchDto.getProfileId(),
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if(incomingMailSearchDto.getBeforeDate() != null) {
            query = Query.select().where(" PROFILE_ID = ? AND " +
                            "CREATED < ?",
                    incomingMailSearchDto.getProfileId(),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else {
            query = Query.select().where(" PROFILE_ID = ? ",
                    incomingMailSearchDto.getProfileId());
        }

        return query;
    }

    /**
     * Matches the key as a substring of the created, commented or updated issue lists or of
     * ISSUE_KEY. Example: " abc-1 " becomes %abc-1%. No comma-boundary filtering is applied here,
     * so searching ABC-1 also matches rows listing ABC-12.
     */
    private Query incomingMailIssueKey(final IncomingMailSearchDto incomingMailSearchDto){

        Query query;

        // create pattern for LIKE query
        final String issueKey = '%' + incomingMailSearchDto.getIssueKey().trim() + '%';

        if(incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null){
            // The closing bracket is followed directly by "AND" with no space, which SQL accepts
            // after a parenthesis.
            query = Query.select().where("( (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR " +
                            "UPDATED_ISSUES LIKE ? OR " +
                            "ISSUE_KEY LIKE ?) )" +
                            "AND CREATED > ? AND CREATED < ?",

                    issueKey,
                    issueKey,
                    issueKey,
                    issueKey,
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if(incomingMailSearchDto.getAfterDate() != null) {
            query = Query.select().where("( (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR " +
                            "UPDATED_ISSUES LIKE ? OR " +
                            "ISSUE_KEY LIKE ?) )" +
                            "AND CREATED > ?",
                    issueKey,
                    issueKey,
                    issueKey,
                    issueKey,
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if(incomingMailSearchDto.getBeforeDate() != null) {
            query = Query.select().where("( (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR " +
                            "UPDATED_ISSUES LIKE ? OR " +
                            "ISSUE_KEY LIKE ?) )" +
                            "AND CREATED < ?",

                    issueKey,
                    issueKey,
                    issueKey,
                    issueKey,
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else {
            query = Query.select().where(" (CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR " +
                            "UPDATED_ISSUES LIKE ? OR " +
                            "ISSUE_KEY LIKE ?) ",

                    issueKey,
                    issueKey,
                    issueKey,
                    issueKey);
        }

        return query;
    }

    /**
     * Substring match on FROM_ADDRESS with exclusive date bounds. Example: "support" becomes
     * %support%, matching any sender address containing it. The sender text is not trimmed.
     */
    private Query incomingMailSender(final IncomingMailSearchDto incomingMailSearchDto){

        Query query;

        // create pattern for LIKE query
        final String sender = '%' + incomingMailSearchDto.getSender() + '%';

        if(incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null){
            query = Query.select().where(" FROM_ADDRESS LIKE ? AND " +
                            "CREATED > ? AND CREATED < ?",
                    sender,
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if(incomingMailSearchDto.getAfterDate() != null) {
            query = Query.select().where(" FROM_ADDRESS LIKE ? AND " +
                            "CREATED > ?",
                    sender,
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if(incomingMailSearchDto.getBeforeDate() != null) {
            query = Query.select().where(" FROM_ADDRESS LIKE ? AND " +
                            "CREATED < ?",
                    sender,
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else {
            query = Query.select().where(" FROM_ADDRESS LIKE ? ",
                    sender);
        }

        return query;
    }

    /**
     * RE_PROCESSED has to match either the status id or the REPROCESSED flag, so it uses the
     * prebuilt OR fragments, the bit form on Oracle and Microsoft SQL and the boolean form
     * otherwise, including when the database type is null. Other statuses bind their status id as
     * a parameter.
     */
    private Query buildIncomingMailStatusQuery(final IncomingMailSearchDto incomingMailSearchDto){

        final IJEMHFPAuditEventEntiyDef.ProcessingStatus status = incomingMailSearchDto.getStatus();
        Query query;

        if(status.equals(IJEMHFPAuditEventEntiyDef.ProcessingStatus.RE_PROCESSED)){

            final JiraStaticAccessorImpl.DatabaseType databaseType = fJiraStaticAccessor.getDatabaseType();

            // Oracle and MS SQL compare the reprocessed flag as a bit (1) instead of a boolean
            if (databaseType != null && (databaseType.equals(JiraStaticAccessorImpl.DatabaseType.ORACLE) || databaseType.equals(JiraStaticAccessorImpl.DatabaseType.MICROSOFT_SQL)) ) {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null) {
                    // With both dates this gives " (STATUS_ID = <id> OR REPROCESSED = 1)AND
                    // CREATED > ? AND CREATED < ?" with the after and before times bound in that
                    // order.
                    query = Query.select().where(BIT_RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED > ? AND CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null) {
                    query = Query.select().where(BIT_RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null) {
                    query = Query.select().where(BIT_RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else {
                    query = Query.select().where(BIT_RE_PROCESSED_STATUS_QUERY);
                }
            }
            else {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null) {
                    query = Query.select().where(RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED > ? AND CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null) {
                    query = Query.select().where(RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null) {
                    query = Query.select().where(RE_PROCESSED_STATUS_QUERY + "AND" + " " +
                                    "CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else {
                    query = Query.select().where(RE_PROCESSED_STATUS_QUERY);
                }
            }
        }
        else if(incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null){
            // Any other status binds its id, e.g. " STATUS_ID = ? AND CREATED > ? AND CREATED < ?"
            // with the status id followed by the two times.
            query = Query.select().where(" STATUS_ID = ? AND " +
                            "CREATED > ? AND CREATED < ?",
                    status.id(),
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if(incomingMailSearchDto.getAfterDate() != null) {
            query = Query.select().where(" STATUS_ID = ? AND " +
                            "CREATED > ?",
                    status.id(),
                    new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if(incomingMailSearchDto.getBeforeDate() != null) {
            query = Query.select().where(" STATUS_ID = ? AND " +
                            "CREATED < ?",
                    status.id(),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else {
            query = Query.select().where(" STATUS_ID = ? ",
                    status.id());
        }

        return query;
    }


    /**
     * Forwarded and rejected outcomes match either the outcome id or their boolean flag, using the
     * bit form on Oracle and Microsoft SQL; any other outcome is matched on PROCESS_OUTCOME_ID
     * alone, bound as a parameter.
     */
    private Query buildIncomingMailOutcomeQuery(IncomingMailSearchDto incomingMailSearchDto)
    {
        Query query;
        ProcessingOutcome outcome = incomingMailSearchDto.getOutcome();
        if (outcome.equals(ProcessingOutcome.FORWARDED))
        {
            DatabaseType databaseType = this.fJiraStaticAccessor.getDatabaseType();
            // Oracle and SQL Server store booleans as 1 or 0 rather than true/false, so query on
            // either forwarded=1 or the forwarded outcome.
            if (databaseType != null && (databaseType.equals(DatabaseType.ORACLE) || databaseType.equals(DatabaseType.MICROSOFT_SQL)))
            {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(BIT_FORWARDED_OUTCOME_QUERY
                        + "AND"
                        + " CREATED > ? AND CREATED < ?", new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                        new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null)
                {
                    query = Query.select().where(BIT_FORWARDED_OUTCOME_QUERY + "AND" + " CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(BIT_FORWARDED_OUTCOME_QUERY + "AND" + " CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else
                {
                    query = Query.select().where(BIT_FORWARDED_OUTCOME_QUERY);
                }
            }
            else
            {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(FORWARDED_OUTCOME_QUERY + "AND" + " CREATED > ? AND CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null)
                {
                    query = Query.select().where(FORWARDED_OUTCOME_QUERY + "AND" + " CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(FORWARDED_OUTCOME_QUERY + "AND" + " CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else
                {
                    query = Query.select().where(FORWARDED_OUTCOME_QUERY);
                }
            }
        }
        else if (outcome.equals(ProcessingOutcome.REJECTED))
        {
            DatabaseType databaseType = this.fJiraStaticAccessor.getDatabaseType();
            // Oracle and SQL Server store booleans as 1 or 0 rather than true/false, so query on
            // either rejected=1 or the rejected outcome.
            if (databaseType != null && (databaseType.equals(DatabaseType.ORACLE) || databaseType.equals(DatabaseType.MICROSOFT_SQL)))
            {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(BIT_REJECTED_OUTCOME_QUERY
                        + "AND"
                        + " CREATED > ? AND CREATED < ?", new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                        new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null)
                {
                    query = Query.select().where(BIT_REJECTED_OUTCOME_QUERY + "AND" + " CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(BIT_REJECTED_OUTCOME_QUERY + "AND" + " CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else
                {
                    query = Query.select().where(BIT_REJECTED_OUTCOME_QUERY);
                }

            }
            else
            {
                if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(REJECTED_OUTCOME_QUERY + "AND" + " CREATED > ? AND CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else if (incomingMailSearchDto.getAfterDate() != null)
                {
                    query = Query.select().where(REJECTED_OUTCOME_QUERY + "AND" + " CREATED > ?",
                            new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
                }
                else if (incomingMailSearchDto.getBeforeDate() != null)
                {
                    query = Query.select().where(REJECTED_OUTCOME_QUERY + "AND" + " CREATED < ?",
                            new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
                }
                else
                {
                    query = Query.select().where(REJECTED_OUTCOME_QUERY);
                }
            }

        }
        else
        {
            if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
            {
                // Example with both dates: "PROCESS_OUTCOME_ID = ? AND CREATED > ? AND CREATED <
                // ?" bound to the outcome id, the after time and the before time.
                query = Query.select().where("PROCESS_OUTCOME_ID = ? AND CREATED > ? AND CREATED < ?", outcome.id(),
                        new Timestamp(incomingMailSearchDto.getAfterDate().getTime()), new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
            }
            else if (incomingMailSearchDto.getAfterDate() != null)
            {
                query = Query.select().where("PROCESS_OUTCOME_ID = ? AND CREATED > ?", outcome.id(),
                        new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
            }
            else if (incomingMailSearchDto.getBeforeDate() != null)
            {
                query = Query.select().where("PROCESS_OUTCOME_ID = ? AND CREATED < ?", outcome.id(),
                        new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
            }
            else
            {
                query = Query.select().where("PROCESS_OUTCOME_ID = ? ", outcome.id());
            }
        }
        return query;
    }

    /**
     * Date-only filter; with neither date set it is a bare select that matches every row.
     */
    private Query incomingMailDefault(IncomingMailSearchDto incomingMailSearchDto)
    {
        Query query;
        if (incomingMailSearchDto.getAfterDate() != null && incomingMailSearchDto.getBeforeDate() != null)
        {
            query = Query.select().where(" CREATED > ? AND CREATED < ?", new Timestamp(incomingMailSearchDto.getAfterDate().getTime()),
                    new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else if (incomingMailSearchDto.getAfterDate() != null)
        {
            query = Query.select().where(" CREATED > ?", new Timestamp(incomingMailSearchDto.getAfterDate().getTime()));
        }
        else if (incomingMailSearchDto.getBeforeDate() != null)
        {
            query = Query.select().where(" CREATED < ?", new Timestamp(incomingMailSearchDto.getBeforeDate().getTime()));
        }
        else
        {
            query = Query.select();
        }
        return query;
    }

    /**
     * Keeps only the requested project keys that resolve to an existing project, using each
     * project's own key, and ANDs a PROJECT IN (?,...) clause onto the existing where text and
     * parameters. If none of the keys resolve, no project restriction is added and the search
     * spans every project. Example: keys [ABC, NOPE] with where "PROFILE_ID = ?" and params [3]
     * become "PROFILE_ID = ? AND PROJECT IN (?)" with [3, ABC].
     */
    private void incomingMailSetWhereClause(IncomingMailSearchDto incomingMailSearchDto, Query query)
    {
        List<String> projectKeysFromRequest = incomingMailSearchDto.getProjectKeys();

        List<String> validProjectKeys = new ArrayList<>();
        if (projectKeysFromRequest != null && !projectKeysFromRequest.isEmpty())
        {
            for (String aProjectKey : projectKeysFromRequest)
            {
                Project projObj = this.fJiraStaticAccessor.getProjectManager().getProjectObjByKey(aProjectKey);
                if (projObj != null)
                {
                    validProjectKeys.add(projObj.getKey());
                }
            }
        }

        if (!validProjectKeys.isEmpty())
        {
            String origWhere = query.getWhereClause();
            Object[] origWhereParams = query.getWhereParams();

            // generate list of '?' based on number of valid keys
            String placeholderCSV = generatePlaceHolders(validProjectKeys);
            String clause = "PROJECT IN (" + placeholderCSV + ")";
            Object[] projectParams = validProjectKeys.toArray();

            // A bare select has neither a where clause nor parameters, so the project clause
            // becomes the whole where clause.
            if (origWhere != null && origWhereParams != null)
            {
                String whereClause = origWhere + " AND " + clause;
                Object[] whereParams = ArrayUtils.addAll(origWhereParams, projectParams);
                query.setWhereClause(whereClause);
                query.setWhereParams(whereParams);
            }
            else
            {
                query.setWhereClause(clause);
                query.setWhereParams(projectParams);
            }
        }
    }

    /**
     * One "?" per element joined by commas: three keys give "?,?,?".
     */
    private String generatePlaceHolders(Collection<?> params)
    {
        List<String> placeholders = params.stream().map(key -> "?").collect(Collectors.toList());
        return String.join(",", placeholders);
    }

    /**
     * Chooses an ID, issue key, user or date-only search. A user search that names no known user
     * returns null, so the caller reports no results rather than matching everything. Project keys
     * are ANDed on as PROJECT_KEY IN (...) without checking that the projects exist;
     * getProjectKeys must be non-null.
     */
    private Query buildOutboundAuditSearchQuery(NotificationHistorySearchDto searchDto)
    {
        Query query;

        // Lookup by ID
        if (searchDto.getOutboundSearchMethod().equals(NotificationHistorySearchDto.OutboundSearchMethod.ID) && searchDto.getId() != null)
        {
            int i = searchDto.getId().intValue();
            query = Query.select().where("ID = ?", i);
        }
        // Or if the only limitation is this is a key...
        else if (searchDto.getOutboundSearchMethod().equals(NotificationHistorySearchDto.OutboundSearchMethod.ISSUE_KEY)
                && searchDto.getIssueKey() != null)
        {

            query = getNotificationIssueKeyQuery(searchDto);

        }
        // Or if this is a user-lookup, fail-out early if the user can't be matched.
        else if (searchDto.getOutboundSearchMethod().equals(NotificationHistorySearchDto.OutboundSearchMethod.USER) && searchDto.getUser() != null)
        {
            query = getNotificationUserQuery(searchDto);
            if (query == null)
            {
                return null;
            }
        }

        else
        // If there's no specific search method used... default to date search only
        {
            query = getNotificationDatesQuery(searchDto);
        }

        if (query != null)
        {
            if (!searchDto.getProjectKeys().isEmpty())
            {
                String origWhere = query.getWhereClause();
                Object[] origWhereParams = query.getWhereParams();

                // One placeholder per requested key; the keys themselves are appended after the
                // existing parameters so the placeholders line up in order.
                List<String> placeholders = searchDto.getProjectKeys().stream().map(key -> "?").collect(Collectors.toList());
                String placeholderCSV = String.join(",", placeholders);
                String clause = "PROJECT_KEY IN (" + placeholderCSV + ")";
                Object[] projectParams = searchDto.getProjectKeys().toArray();

                if (origWhere != null && origWhereParams != null)
                {
                    String whereClause = origWhere + " AND " + clause;
                    Object[] whereParams = ArrayUtils.addAll(origWhereParams, projectParams);
                    query.setWhereClause(whereClause);
                    query.setWhereParams(whereParams);
                }
                else
                {
                    query.setWhereClause(clause);
                    query.setWhereParams(projectParams);
                }
            }

        }
        else
        {
            query = Query.select();
        }

        return query;

    }

    /**
     * Substring LIKE on ISSUE_KEY alone, with exclusive date bounds as in the inbound searches.
     */
    private Query getNotificationIssueKeyQuery(NotificationHistorySearchDto searchDto)
    {
        Query query;
        String key = '%' + searchDto.getIssueKey().trim() + '%';
        if (searchDto.getBeforeDate() != null && searchDto.getAfterDate() != null)
        {
            query = Query.select().where("(ISSUE_KEY LIKE ?) AND CREATED > ? AND CREATED < ?", key, new Timestamp(searchDto.getAfterDate().getTime()),
                    new Timestamp(searchDto.getBeforeDate().getTime()));
        }
        else if (searchDto.getBeforeDate() != null)
        {
            query = Query.select().where("(ISSUE_KEY LIKE ?) AND CREATED < ?", key, new Timestamp(searchDto.getBeforeDate().getTime()));
        }
        else if (searchDto.getAfterDate() != null)
        {
            query = Query.select().where("(ISSUE_KEY LIKE ?) AND CREATED > ?", key, new Timestamp(searchDto.getAfterDate().getTime()));
        }
        else
        {
            query = Query.select().where("ISSUE_KEY LIKE ?", key);
        }
        return query;
    }

    /**
     * Given a search dto, extract a user from the dto and construct a query to match a user key
     * @param searchDto the search criteria holding the user name or key
     * @return the query, or null if no user matches
     */
    private Query getNotificationUserQuery(NotificationHistorySearchDto searchDto)
    {
        ApplicationUser user = this.fJiraStaticAccessor.getUserManager().getUserByName(searchDto.getUser());
        if (user == null)
        {
            // The search text may be either a username or a user key, so the key lookup is tried
            // when the name lookup finds nobody.
            user = this.fJiraStaticAccessor.getUserManager().getUserByKey(searchDto.getUser());
        }

        Query query = null;
        if (user != null && user.getKey() != null)
        {
            // Find emails where this user is involved.
            String userKey = user.getKey();

            // Matches rows whose EVENT_USER_KEY is the user's key, with optional exclusive date
            // bounds.
            if (searchDto.getBeforeDate() != null && searchDto.getAfterDate() != null)
            {
                query = Query.select().where("EVENT_USER_KEY = ? AND CREATED > ? AND CREATED < ?", userKey, new Timestamp(searchDto.getAfterDate().getTime()),
                        new Timestamp(searchDto.getBeforeDate().getTime()));
            }
            else if (searchDto.getBeforeDate() != null)
            {
                query = Query.select().where("EVENT_USER_KEY = ? AND CREATED < ?", userKey, new Timestamp(searchDto.getBeforeDate().getTime()));
            }
            else if (searchDto.getAfterDate() != null)
            {
                query = Query.select().where("EVENT_USER_KEY = ? AND CREATED > ?", userKey, new Timestamp(searchDto.getAfterDate().getTime()));
            }
            else
            {
                query = Query.select().where("EVENT_USER_KEY = ?", userKey);
            }
        }
        return query;
    }

    /**
     * With neither date this is a bare select matching every outbound row.
     */
    private Query getNotificationDatesQuery(NotificationHistorySearchDto searchDto)
    {
        Query query;
        // Construct a query for before/after.
        if (searchDto.getBeforeDate() != null && searchDto.getAfterDate() != null)
        {
            query = Query.select().where("CREATED > ? AND CREATED < ?", new Timestamp(searchDto.getAfterDate().getTime()),
                    new Timestamp(searchDto.getBeforeDate().getTime()));
        }
        else if (searchDto.getBeforeDate() != null)
        {
            query = Query.select().where("CREATED < ?", new Timestamp(searchDto.getBeforeDate().getTime()));
        }
        else if (searchDto.getAfterDate() != null)
        {
            query = Query.select().where("CREATED > ?", new Timestamp(searchDto.getAfterDate().getTime()));
        }

        else
        {
            query = Query.select();
        }
        return query;
    }

    @Override
    public JEMHAuditEventEntity[] getAuditEventEntities(Timestamp since, int limit)
    {
        Query query = null;

        if (since != null)
        {
            if (limit > 0)
            {
                query = Query.select().where("CREATED > ?", since).order("CREATED DESC").limit(limit);
            }
            else
            {
                query = Query.select().where("CREATED > ?", since).order("CREATED DESC");
            }
        }
        else
        {
            if (limit > 0)
            {
                query = Query.select().order("CREATED DESC").limit(limit);
            }
            else
            {
                query = Query.select().order("CREATED DESC");
            }
        }

        return ao.find(JEMHAuditEventEntity.class, query);
    }

    @Override
    public JEMHAuditEventEntity[] getAuditEventEntitiesForIssue(Timestamp since, Long issueId)
    {
        Query query = Query.select().where("CREATED > ? AND RELATED_ISSUE_ID = ?", since, issueId).order("CREATED DESC");
        return ao.find(JEMHAuditEventEntity.class, query);
    }

    @Override
    public JEMHAuditEventEntity[] getAuditEventsByIssueKey(String issueKey)
    {
        // Audit events can be inferred by those that include the issue key either in the creation (first events), in the commented, or in the
        // updated fields.
        String wcIssueKey = '%' + issueKey.trim() + '%';
        LOG.info("getAuditEventsByIssueKey() : wildcard with " + wcIssueKey);

        JEMHAuditEventEntity[] events = ao.find(JEMHAuditEventEntity.class, Query.select()
                .where("CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR UPDATED_ISSUES LIKE ?", wcIssueKey, wcIssueKey, wcIssueKey).order("CREATED DESC").limit(5));

        if (events.length == 0)
        {
            // No history for this issue: fall back to the most recent event that has no issue keys recorded yet,
            // as a candidate for the event that is creating it.
            events = ao.find(JEMHAuditEventEntity.class, Query.select().where("CREATED_ISSUES IS NULL AND COMMENTED_ISSUES IS NULL AND UPDATED_ISSUES IS NULL")
                    .order("CREATED DESC").limit(1));
            if (events.length > 0)
            {
                LOG.info("No historic events found for [" + issueKey + "], could be a new issue, found an event that has no CREATED/UPDATED keys (canidate for creation at this time) "
                    + events[0].getID());
            }
            else
            {
                LOG.info("No historic events found for [" + issueKey + "] and no partially created audit history events found either");
            }
        }
        else
        {
            LOG.info("Looking for audit events by IssueKey (created or commented in the past) found " + events.length + " history entries");
        }

        return events;
    }

    /**
     * Get the lock/running state information of the current purge (if any).
     */
    @Override
    public PurgeStatus getPurgeStatus()
    {
        // Returns the shared status object that the purge methods clear and update in place, not a
        // copy.
        return this.fPurgeStatus;
    }

    @Override
    public int getPurgeAuditEventCandidateCount(Timestamp t)
    {
        Query countQuery = Query.select().where("CREATED < ?", t);
        return ao.count(JEMHAuditEventEntity.class, countQuery);
    }

    @Override
    public int getAuditIncomingMailEventCount()
    {
        return ao.count(JEMHAuditEventEntity.class);
    }

    @Override
    public int getAuditIncomingMailEventCount(Query query)
    {
        return ao.count(JEMHAuditEventEntity.class, query);
    }

    @Override
    public int getOutboundAuditEventCount()
    {
        return ao.count(JEMHNotificationSourceAuditEntity.class);
    }

    @Override
    public void delete(JEMHAuditEventEntity audit)
    {
        if (audit != null && !(audit instanceof FakeAuditEventEntity))
        {
            long deletedBytes = this.fDataService.deleteAuditContent(audit);
            this.ao.delete(audit);

            JEMHAuditMetaDataEntity auditMetaData = this.getAuditEventMetaData();
            auditMetaData.setEventCount(auditMetaData.getEventCount() - 1);
            auditMetaData.setBytesUsedOnDisk((int) (auditMetaData.getBytesUsedOnDisk() - deletedBytes));
            auditMetaData.save();
        }
    }

	/**
	 * Deletes all audit history for Audit view
	 */
	@Override
	public synchronized PurgeStatus deleteAllAuditEvents() {
		try {
			fPurgeStatus.clear();
			fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.RUNNING);
			// Start and end times are formatted with the default locale's short date and medium
			// time styles.
			fPurgeStatus.setTimeStarted(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(new Date()));
			this.resetAuditMetaData();
			final int found = this.ao.count(JEMHAuditEventEntity.class);
			fPurgeStatus.setEventsFound(found);
			auditEventsDeleteWithSQL();
			/** Delete on disk history */
			this.fDataService.deleteAll();
			// TODO: get actual deleted count
			fPurgeStatus.setEventsDeleted(found);
			fPurgeStatus.setTimeCompleted(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(new Date()));
			fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING);
			this.resetAuditMetaData();
		} catch (Exception e) {
			fPurgeStatus.setException(e.getLocalizedMessage());
			fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING);
			LOG.error("Unable to delete all audit events: " + e.getLocalizedMessage(), e);
		}
		return fPurgeStatus;
	}

	/**
	 * Deletes all audit events, retrying with quoted column names if the unquoted form fails
	 */
	private void auditEventsDeleteWithSQL() {
		// ID > 0 serves as a condition covering every row with a positive id; the quoted column
		// form is tried when the unquoted one throws.
		try {
			LOG.info("Trying unquoted columns first");
			this.ao.deleteWithSQL(JEMHAuditEventEntity.class, "ID > ?", 0);
		} catch (Exception e) {
			LOG.info("Falling back to quoted columns");
			this.ao.deleteWithSQL(JEMHAuditEventEntity.class, "\"ID\" > ?", 0);
		}
	}

	/**
	 * Recurring, end-user configurable task to age data out of the history table/s
	 *
	 * @param since
	 */
	@Override
	public PurgeStatus deleteAuditEventsOlderThan(final Timestamp since){

	    this.fDataService.doJemhFileDirectoryHousekeeping();

	    /** Restart internal fPurgeStatus state. */
	    fPurgeStatus.clear();
	    fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.RUNNING);
	    fPurgeStatus.setTimeStarted(SimpleDateFormat.getDateTimeInstance(
	            SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(new Date()));
	    /** Record start time. */
	    long start = System.currentTimeMillis();
	    try {
	        final Query eventQuery = Query.select().where("CREATED < ?",  since);
	        final int found = this.ao.count(JEMHAuditEventEntity.class, eventQuery);
	        fPurgeStatus.setEventsFound(found);
	        // With nothing to delete, the SQL delete and the disk purge are both skipped, and the
	        // status keeps an event count of 0.
	        if (found > 0 ) {
	            int deletedEvents = 0;
	            deleteAuditEventsTryCatch(since, found, deletedEvents);
	        }
	    } catch (Exception e) {
	        fPurgeStatus.setException(e.getLocalizedMessage());
	        LOG.error("Unable to deleteAuditEventsOlderThan(): " + e.getLocalizedMessage(), e);
	    } finally {
	        /** Record end and execution time. */
	        long end = System.currentTimeMillis();
	        fPurgeStatus.setTimeCompleted(SimpleDateFormat.getDateTimeInstance(
	                SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(new Date(end)));
	        fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING);

	        /**
	         * Save configuration purge status.
	         */
	        final JEMHAuditConfigEntity ace = getAuditConfigEntity();
	        ace.setLastPurgeDuration((int) (end - start));
	        final long deletedBytes = fPurgeStatus.getDeletedBytes();
	        // Integer division truncates: 5,000 deleted bytes record as 4 KB.
	        final int kb = (int) (deletedBytes / 1024l);
	        ace.setLastPurgedKB(kb);
	        ace.setLastPurgeCount(fPurgeStatus.getEventsDeleted());
	        saveAuditConfigEntity(ace);

	        final JEMHAuditMetaDataEntity auditMetaData = this.getAuditEventMetaData();
	        // The metadata counts are reduced by what this purge deleted rather than recounted
	        // from the tables.
	        auditMetaData.setEventCount(auditMetaData.getEventCount() - fPurgeStatus.getEventsDeleted());
	        auditMetaData.setBytesUsedOnDisk((int) (auditMetaData.getBytesUsedOnDisk() - fPurgeStatus.getDeletedBytes()));
	        auditMetaData.save();

	    }
	    return fPurgeStatus;
	}

	/**
	 * Deletes audit events created before the given time, retrying with quoted column names,
	 * then records the result and purges the on disk history.
	 *
	 * @param since
	 */
	private void deleteAuditEventsTryCatch(final Timestamp since, final int found, int deletedEvents) {
	    try {
	        deletedEvents = this.ao.deleteWithSQL(JEMHAuditEventEntity.class, "CREATED < ?",  since);
	    } catch (Exception e) {
	        deletedEvents = this.ao.deleteWithSQL(JEMHAuditEventEntity.class, "\"CREATED\" < ?",  since);
	    } finally {
	        fPurgeStatus.setEventsDeleted(deletedEvents);
	        LOG.info("Purged " + deletedEvents + "/" + found + " audit events created before " + since);
	        /** Delete on disk history */
	        final PurgeStatus diskPurge = this.fDataService.deleteAuditHistoryOlderThan(since);
	        fPurgeStatus.addDeletedBytes(diskPurge.getDeletedBytes());
	        // addDeletedBytes accumulates into the status, while setDatasize records only this
	        // disk purge's bytes.
	        fPurgeStatus.setDatasize(diskPurge.getDeletedBytes());
	    }
	}

	/**
	 * Creates and returns a JEMHAuditEventEntity with the provided message id
	 *
	 * @param messageId
	 * @return
	 */
	@Override
	public JEMHAuditEventEntity createJEMHAuditEventEntity(final String messageId) {
		// MESSAGE_ID is set at insert; the caller fills in the rest of the event.
		return this.ao.create(JEMHAuditEventEntity.class, new DBParam("MESSAGE_ID", messageId));
	}

	@Override
    public JEMHAuditEventEntity getAuditEventById(Integer id) {
        return this.ao.get(JEMHAuditEventEntity.class, id);
    }

	@Override
    public JEMHAuditEventEntity getLastAuditEvent() {
	    JEMHAuditEventEntity lastAuditEvent = null;
	    final Query query = Query.select().order("ID DESC").limit(1);
	    final JEMHAuditEventEntity[] foundAuditEvents = this.ao.find(JEMHAuditEventEntity.class, query);
	    if (foundAuditEvents != null && foundAuditEvents.length > 0) {
	        lastAuditEvent =  foundAuditEvents[0];
	    }
	    return lastAuditEvent;
	}

	@Override
	public JEMHAuditEventEntity getJEMHAuditEventEntityById(final Integer entity){
		return this.ao.get(JEMHAuditEventEntity.class, entity);
	}

	@Override
	/**
	 * Deletes the given auditConfig from AO
	 */
	public void deleteAuditConfig(final JEMHAuditConfigEntity config){
		this.ao.delete(config);
	}

	@Override
	public JEMHAuditConfigEntity getAuditConfigEntity() {
		JEMHAuditConfigEntity config;
		final JEMHAuditConfigEntity[] configs = this.ao.find(JEMHAuditConfigEntity.class);
		if (configs.length > 0) {
			config = configs[0];
			/** Provide default data retention window if none specified. */
			if (config.getNotifSourceRetentionWindow() == null) {
			    config.setNotifSourceRetentionWindow("1w");
			    saveAuditConfigEntity(config);
			}
			if (configs.length > 1) {
				/** Remove any surplus config records. **/
				for (int i = 1; i < configs.length; i++ ) {
					this.ao.delete(configs[i]);
				}
			}
		} else {
			// Defaults for a new row: creator "SYSTEM", history and auto-delete ranges, two
			// retention windows, a result limit of 100 and EML export off.
			config = this.ao.create(JEMHAuditConfigEntity.class);
			config.setCreated(new Timestamp(System.currentTimeMillis()));
			config.setCreatedBy("SYSTEM");
			config.setHistoryRange("1h");
			config.setAutoDeleteRange("1w");
            config.setNotifSourceRetentionWindow("1w");
            config.setProfileAuditRetentionWindow("12w");
			config.setResultLimit(100);
			config.setExportAsEml(false);
			this.saveAuditConfigEntity(config);
		}
		return config;
	}

	@Override
	/**
	 * Saves the given audit config and flushes the audit config cache
	 *
	 * @param config
	 */
	public void saveAuditConfigEntity(final JEMHAuditConfigEntity config) {
        config.save();
        getCacheManager().flushAuditConfigCache();
	}

    @Override
    public JEMHAuditConfigEntity recoverAuditConfigEntity(final JEMHAuditConfigEntity config) {
        final int configId = config.getID();
        /** Produce a fresh record from the back-end store. */
        flush(config);
        JEMHAuditConfigEntity recoveredConfig = this.ao.get(JEMHAuditConfigEntity.class, configId);
        /** Reset purge status. */
        recoveredConfig.setPurgeStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING.name());
        recoveredConfig.save();
        getCacheManager().flushAuditConfigCache();
        return recoveredConfig;
    }

    @Override
	public JEMHTemplateSetEntity getTemplateSetById(final Integer entity){
		// Returns null for an unknown id.
		return this.ao.get(JEMHTemplateSetEntity.class, entity);
	}

	@Override
    public JEMHCachedTemplate getCachedTemplateSetById(final Integer entity) {
	    JEMHCachedTemplate cached = null;
        try {
            cached = getCacheManager().getTemplateSet(entity);
            if (cached == null) {
                final JEMHTemplateSetEntity aoEntity = getTemplateSetById(entity);
                if (aoEntity != null) {
                    cached = getCacheManager().putTemplateSet(aoEntity);
                }
            }
        } catch (Exception e) {
            LOG.error("getCachedTemplateSetById() Cache exception: " + e.getLocalizedMessage());
        }
        return cached;
    }

	@Override
	public void delete(final JEMHTemplateSetEntity toDelete){
		/** delete the template history for this set */
		for (final JEMHTemplateHistoryEntity historyEntity: toDelete.getHistoryEntities()) {
			delete(historyEntity);
		}
		// delete the project associations
		for (final JEMHTemplateSetProjectLink projectLink : toDelete.getProjectLinks()) {
			delete(projectLink);
		}
		this.ao.delete(toDelete);
        getCacheManager().deleteTemplateSet(toDelete.getID());
	}

	@Override
	public void delete(final JEMHTemplateHistoryEntity toDelete){
		this.ao.delete(toDelete);
	}

	@Override
	public JEMHTemplateSetEntity createTemplateSetEntity(final TemplateSetBean.TemplateSetType type, final int theme){
		final JEMHTemplateSetEntity e = this.ao.create(JEMHTemplateSetEntity.class);
		e.setType(type.ordinal());
		e.setCreatedByJiraVersion(fJiraStaticAccessor.getJiraDataAccessor().getJiraVersion());
		e.setTheme(theme);
		e.save();
		return e;
	}

	@Override
	public JEMHTemplateSetEntity[] getAllTemplateSets(){
		return this.ao.find(JEMHTemplateSetEntity.class);
	}

	@Override
	public void deleteAllTemplateSets(){
		final JEMHTemplateSetEntity[] all = this.ao.find(JEMHTemplateSetEntity.class);
		for (final JEMHTemplateSetEntity jemhTemplateSetEntity : all) {
			delete(jemhTemplateSetEntity);
		}
	}

	@Override
    public JEMHTemplateSetEntity[] getTemplateSets(final String transportKey,
                                                   final TemplateSetBean.TemplateSetType type, final int issueEvent) {
      JEMHTemplateSetEntity[] ret;
      if (issueEvent == 0 ) {
        /** If the transport key is null, select all matching. */
        if (transportKey == null) {
          ret = this.ao.find(JEMHTemplateSetEntity.class,
                  Query.select().where("TYPE = ?", type.ordinal())
                          .order("CREATED DESC"));
          for (JEMHTemplateSetEntity jemhTemplateSetEntity : ret) {
            if (jemhTemplateSetEntity.getTransportKey() == null) {
              jemhTemplateSetEntity.setTransportKey("default-email");
              jemhTemplateSetEntity.save();
            }
          }
        } else {
          ret = this.ao.find(JEMHTemplateSetEntity.class,
                  Query.select().where("TRANSPORT_KEY = ? AND TYPE = ?",
                          transportKey, type.ordinal()).order("CREATED DESC"));
        }
      } else {
        if (transportKey == null) {
          ret = this.ao.find(JEMHTemplateSetEntity.class, Query.select()
                  .where("TYPE = ? AND ISSUE_EVENT = ?", type.ordinal(), issueEvent).order("CREATED DESC"));
          for (JEMHTemplateSetEntity jemhTemplateSetEntity : ret) {
            if (jemhTemplateSetEntity.getTransportKey() == null) {
              jemhTemplateSetEntity.setTransportKey("default-email");
              jemhTemplateSetEntity.save();
            }
          }
        } else {
          ret = this.ao.find(JEMHTemplateSetEntity.class, Query.select()
                  .where("TRANSPORT_KEY = ? AND TYPE = ? AND ISSUE_EVENT = ?", transportKey, type.ordinal(), issueEvent)
                  .order("CREATED DESC"));
        }
      }
      return ret;
    }

	@Override
	public JEMHTemplateSetEntity getCopyOfTemplateById(final Integer toCopy, final ApplicationUser loggedInUser) {
		final JEMHTemplateSetEntity e = getTemplateSetById(toCopy);
		/** Serialize the source set and deserialize it into a new entity. */
        final TemplateHydrationManager thm = new TemplateHydrationManager(this);
		final TemplateSetBean tsBean = new TemplateSetBean();
		thm.updateSerializableTemplateSet(e, tsBean);
		final JEMHTemplateSetEntity copy = thm.getDeSerializedTemplateSet(tsBean);
		copy.setName("Copy of "+copy.getName());
		copy.save();
		return copy;
	}

	@Override
    public List<String> getProfilesUsing(final JEMHTemplateSetEntity ts) {
        final List<String> profiles = new ArrayList<String>();
        if (ts != null) {
            final JEMHConfigEntity[] configs = this.ao.find(JEMHConfigEntity.class,
                    Query.select().where("HINTOGRAM_TMPL_ID = ? OR SOURCED_BY_TMPL_ID = ? OR FORWARD_TMPL_ID = ? OR USER_CREATE_TMPL_ID = ?",
                            ts.getID(), ts.getID(), ts.getID(), ts.getID()));
            if (configs != null && configs.length > 0) {
                for (final JEMHConfigEntity config: configs) {
                    profiles.add("" + config.getJEMHProfileEntity().getID());
                }
            }
        }
        return profiles;
    }

	@Override
	/**
	 * Save the specified JEMHEntity but also bump the associated profile update timestamp
	 *
	 * @param entity, profile
	 */
	public void saveJEMHConfigEntity(final JEMHEntity entity,
			final JEMHProfileEntity profile) {
		final Timestamp now = new Timestamp(System.currentTimeMillis());

		ApplicationUser changeUser = fJiraAuthenticationContext.getLoggedInUser();
		if (entity != null) {
			LOG.debug("Saving " + entity.getClass().getName() + " #" + entity.getID());
			entity.setUpdated(now);
			entity.setUpdatedBy(changeUser != null ? changeUser.getKey() : "SYSTEM");
			entity.save();
		}
		if (profile != null) {
			bumpProfileTimestamp(profile);
		}
	}

	/**
	 * Update the given profile revision and update details
	 *
	 * @param profile
	 */
	private void bumpProfileTimestamp(final JEMHProfileEntity profile) {
		if (profile != null) {
		    /** Bump the revision index of the given profile. */
		    profile.setRevision(profile.getRevision() + 1);
		    final Timestamp now = new Timestamp(System.currentTimeMillis());

			ApplicationUser changeUser = fJiraAuthenticationContext.getLoggedInUser();
			LOG.debug("Updating related Profile #" + profile.getID() + " UPDATE field with current time. Setting to: " + now.toString());
			profile.setUpdated(now);
			profile.setUpdatedBy(changeUser != null ? changeUser.getKey() : "SYSTEM");
			profile.save();
			/** Update internal profile cache. */
			getCacheManager().refreshCachedProfile(profile.getID());
		}
	}

	@Override
	public void delete(final JEMHLsnConfigEntity listenerConfig) {
		// Deletes only the listener configuration row.
		this.ao.delete(listenerConfig);
	}


	@Override
	public JEMHLsnConfigEntity createListenerConfiguration() {
		return this.ao.create(JEMHLsnConfigEntity.class);
	}

	@Override
	public JEMHLsnConfigEntity getListenerConfiguration() {
		JEMHLsnConfigEntity config;
		final JEMHLsnConfigEntity[] found = this.ao.find(JEMHLsnConfigEntity.class);
		if (found.length > 0) {
			config = found[0];
		} else {
			LOG.info("Creating new listener config");
			config = createListenerConfiguration();
			config.save();
		}
		if (config.getUserEventConfig() == null) {
			final JEMHUserEventConfigEntity e = this.ao.create(JEMHUserEventConfigEntity.class);
			e.setEventConfig(config);
			updateEntityCreationDetails(e);
			final int id = config.getID();
			// The new child is flushed from the entity cache and the configuration fetched again
			// by id, so the returned object reports the new relation instead of the earlier null.
			this.ao.flush(e);
			/** Refetch config, we've set new bean fields. */
			config = this.ao.get(JEMHLsnConfigEntity.class, id);
		}
		return config;
	}

	@Override
	public void delete(final JEMHLsnProjMapping mapping) {
		/** Delete the dependent template and transport mappings before the mapping itself. */
		final JEMHLsnNonJiraProjTemplMapping[] njMappings = mapping.getNonJiraTemplateMappings();
		for (int i = 0, len = njMappings.length; i < len; i++) {
			this.ao.delete(njMappings[i]);
		}
		final JEMHLsnJsdProjTemplMapping[] jsdMappings= mapping.getJsdTemplateMappings();
		for (int i = 0, len = jsdMappings.length; i < len; i++) {
			this.ao.delete(jsdMappings[i]);
		}
		final JEMHLsnJiraProjTemplMapping[] jMappings = mapping.getJiraTemplateMappings();
		for (int i = 0, len = jMappings.length; i < len; i++) {
			this.ao.delete(jMappings[i]);
		}
		// Each transport's template mappings go before the transport, and all transports before
		// the mapping, because each row refers to its parent.
		final JEMHLsnTransportEntity[] transportMappings = mapping.getTransports();
		for (int i = 0, len = transportMappings.length; i < len; i++) {
			final JEMHLsnTransportTemplMapping[] templateMappings = transportMappings[i].getTransportTemplateMappings();
			for (int j=0; j < templateMappings.length; j++) {
				this.ao.delete(templateMappings[j]);
			}
			this.ao.delete(transportMappings[i]);
		}

		this.ao.delete(mapping);
	}

	@Override
	public void deleteAllEventListenerProjectMappings() {
		final JEMHLsnProjMapping[] allMappings = this.ao.find(JEMHLsnProjMapping.class);
		for(int i=0; i<allMappings.length;i++){
			delete(allMappings[i]);
		}
	}

	@Override
	public JEMHLsnProjMapping createListenerProjectMapping(final String projectKeys, final String nonJiraUserCF) {
		final JEMHLsnProjMapping ret = this.ao.create(JEMHLsnProjMapping.class);
		ret.setNonJiraUserCF(nonJiraUserCF);
		ret.setProjectKeys(projectKeys);
		ret.setGroupRestrictionCond(JEMHLsnProjMapping.GroupRestrictionCondition.mustHaveGroupToNotify);
		ret.setAssertSecurity(true);
		ret.setFilterSender(true);
		ret.setNotifyMeCondition(IJEMHDataTypes.NotifyMeConditions.userPreference.name());
		ret.setNonJiraSysFromPers(true);
		ret.setJiraSysFromPers(true);
		ret.save();
		return ret;
	}

	@Override
    public JEMHLsnProjMapping getListenerProjectMappingByProjectKey(final String key) {
        JEMHLsnProjMapping ret;
        try {
          if ((fJiraStaticAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.ORACLE)
                  || (fJiraStaticAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.MICROSOFT_SQL)) {
            LOG.debug("getListenerProjectMappingByProjectKey() ORACLE and SQL Server do not support select on CLOB types, reverting to a retrieve/scan");
            ret = getProjectMappingForProjectWith(key);
          } else {
            final JEMHLsnProjMapping[] mappings = this.ao.find(JEMHLsnProjMapping.class, Query.select().where("PROJECT_KEYS = ? ", key));
            if(mappings.length>=1) {
              ret = mappings[0];
            }
            else {
              ret = getProjectMappingForProjectWith(key);
            }
          }
        } catch (Exception e) {
          ret = getProjectMappingForProjectWith(key);
        }
        return ret;
    }

    /**
     * Get the project mapping entity whose project keys match the given project key,
     * either literally (ignoring case) or as a regular expression.
     * @param projectKey
     * @return the mapping or null if no mapping is found.
     */
    private JEMHLsnProjMapping getProjectMappingForProjectWith(String projectKey) {
        final JEMHLsnProjMapping[] retval = new JEMHLsnProjMapping[1];
        retval[0] = null;
        
        final String key = projectKey;
        Query vQueryItems = Query.select().order("ID");
        ao.stream(JEMHLsnProjMapping.class, vQueryItems, new EntityStreamCallback<JEMHLsnProjMapping, Integer>(){

            @Override
            public void onRowRead(JEMHLsnProjMapping e) {
                try {
                    // A pattern that fails to compile throws inside the callback; the catch logs
                    // it and streaming moves on to the next mapping.
                    final JEMHLsnProjMapping[] dbLookup = ao.find(JEMHLsnProjMapping.class, Query.select().where("ID = ? ", e.getID()));
                    if(dbLookup != null && dbLookup.length == 1) {
                        final String mappingProjectKeys = dbLookup[0].getProjectKeys();
                        if(mappingProjectKeys != null) {
                            final String[] split = mappingProjectKeys.split(",");
                            for(String s : split) {
                                if(s.trim().equalsIgnoreCase(key) || key.matches(s.trim())) {
                                    retval[0] = dbLookup[0];
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOG.error("Failed to stream project notification mappings, looking for project key: " + key + " : " + ex.getLocalizedMessage());
                }
                
            }});
        
        return retval[0];
    }
    
    @Override
    public JEMHLsnProjMapping getListenerProjectMapping(Integer key)
    {
        return ao.get(JEMHLsnProjMapping.class, key);
    }
    
    @Override
    public void delete(JEMHLsnNonJiraProjTemplMapping mapping) {
        // Deletes only this template mapping row.
        ao.delete(mapping);
    }
    
    @Override
    public void delete(JEMHLsnJiraProjTemplMapping mapping) {
        ao.delete(mapping);
    }

    @Override
    public void delete(JEMHLsnJsdProjTemplMapping mapping) {
        ao.delete(mapping);
    }

    @Override
    public JEMHLsnNonJiraProjTemplMapping createNonJiraListenerProjectTemplateMapping()
    {
        // Created empty; the caller fills in and links the mapping.
        return ao.create(JEMHLsnNonJiraProjTemplMapping.class, new DBParam[0]);
    }

    @Override
    public JEMHLsnJiraProjTemplMapping createJiraListenerProjectTemplateMapping()
    {
        return ao.create(JEMHLsnJiraProjTemplMapping.class, new DBParam[0]);
    }

    @Override
    public JEMHLsnJsdProjTemplMapping createJsdListenerProjectTemplateMapping()
    {
        return ao.create(JEMHLsnJsdProjTemplMapping.class, new DBParam[0]);
    }

    /**
     * Return the global (non project scoped) blacklist entities of the given type.
     *
     * @param type of blacklist entry
     * @return JEMHBlacklistingEntity options for blacklisting
     */
    @Override
    public JEMHBlacklistingEntity[] getGlobalBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes type)
    {
        Query q = Query.select().where(
                "PROJECT IS NULL AND BLACKLIST_TYPE = ? ",
                type.name())
                .order("ID");
        return ao.find(JEMHBlacklistingEntity.class, q);
    }

    /**
     * Return JEMHBlacklistingEntity for the global scope and also blacklists for the given project context.
     * Default subject blacklists are created if nothing is found.
     * @param project the project context to include in the search
     * @return array of entries
     */
    @Override
    public JEMHBlacklistingEntity[] getGlobalOrProjectBlacklists(Project project)
    {
        Query q;
        if(project != null) {
            q = Query.select().where(
                    "(PROJECT IS NULL OR PROJECT = ?)",
                    project.getKey()).order("ID");
        } else {
            q = Query.select().where(
                    "PROJECT IS NULL").order("ID");
        }
        JEMHBlacklistingEntity[] data = ao.find(JEMHBlacklistingEntity.class, q);
        if(data == null || data.length == 0 ) {
            data = initDefaultBlacklistSubjects();
        }
        return data;
    }

    /**
     * Return blacklist entities of the given type, global and for the given project if one is given.
     *
     * @param type of blacklist entry
     * @param p optional project context
     * @return JEMHBlacklistingEntity options for blacklisting
     */
    @Override
    public JEMHBlacklistingEntity[] getAllBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes type, Project p)
    {
        Query q;
        if(p != null) {
            q = Query.select().where(
                    "(PROJECT IS NULL OR PROJECT = ?) AND BLACKLIST_TYPE = ? ",
                    p.getKey(), type.name())
                    .order("ID");
        } else {
            q = Query.select().where(
                    "BLACKLIST_TYPE = ? ",
                    type.name())
                    .order("ID");
        }
        JEMHBlacklistingEntity[] data = ao.find(JEMHBlacklistingEntity.class, q);
        if(type == IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject && (data == null || data.length == 0) ) {
            data = initDefaultBlacklistSubjects();
        }
        return data;
    }

    /**
     * Add and persist new default subject for auto-reply messages.
     * @return identified entities
     */
    private JEMHBlacklistingEntity[] initDefaultBlacklistSubjects()
    {
        JEMHBlacklistingEntity[] data = new JEMHBlacklistingEntity[4];

        JEMHBlacklistingEntity e = createBlacklistEntity();
        e.setSubjectRegexp("Out of Office.*");
        e.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
        e.save();
        data[0] = e;

        JEMHBlacklistingEntity e2 = createBlacklistEntity();
        // The square brackets around the opening and closing parentheses make them literal, so the
        // pattern matches "(Failure)" as written.
        e2.setSubjectRegexp("Delivery Status Notification [(]Failure[)]");
        e2.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
        e2.save();
        data[1] = e2;

        JEMHBlacklistingEntity e3 = createBlacklistEntity();
        e3.setSubjectRegexp(".*JEMH has rejected your email.*");
        e3.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
        e3.save();
        data[2] = e3;

        JEMHBlacklistingEntity e4 = createBlacklistEntity();
        e4.setSubjectRegexp(".*JEMH forwarded message");
        e4.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
        e4.save();
        data[3] = e4;

        return data;
    }

    /**
     * Return array of all blacklist entities for the given project, or all of them if no project is given.
     * @return array of blacklist entities
     */
    @Override
    public JEMHBlacklistingEntity[] getAllBlacklistEntities(Project p)
    {
        JEMHBlacklistingEntity[] foundBlacklists;
        if(p != null) {
            Query query = Query.select().where(
                    "PROJECT = ?", 
                    p.getKey()).order("ID");
            foundBlacklists =  ao.find(JEMHBlacklistingEntity.class, query);
        } else {
            foundBlacklists = ao.find(JEMHBlacklistingEntity.class);
        }
        return foundBlacklists;
    }

    /**
     * Return array of all global blacklist entities, creating the defaults if none exist.
     * @return array of global blacklist entities
     */
    @Override
    public JEMHBlacklistingEntity[] getGlobalBlacklistEntities()
    {
        final Query q = Query.select().where("PROJECT IS NULL").order("ID");

        JEMHBlacklistingEntity[] data = ao.find(JEMHBlacklistingEntity.class,q);
        if(data == null || data.length == 0) {
            data = initDefaultBlacklistSubjects();
        }

        return data;
    }

    /**
     * Create and persist this blacklisting entity.
     *
     * @return new blacklisting entity
     */
    @Override
    public JEMHBlacklistingEntity createBlacklistEntity()
    {
        String name = fJiraAuthenticationContext.getLoggedInUser() != null ? fJiraAuthenticationContext.getLoggedInUser().getUsername() : "system";
        return ao.create(JEMHBlacklistingEntity.class,
                new DBParam("CREATED", new Timestamp(System.currentTimeMillis())),
                new DBParam("CREATED_BY", name));
    }

    /**
     * Delete the given entry
     * @param entry to delete
     */
    @Override
    public void delete(JEMHBlacklistingEntity entry)
    {
        // Deletes only this blacklist row.
        ao.delete(entry);
    }

    /**
    * Return JEMHBlacklistingEntity identified by the unique id.
    *
    * @param id of the entry
    * @return JEMHBlacklistingEntity options for blacklisting
    **/
    @Override
    public JEMHBlacklistingEntity getBlacklistEntity(int id)
    {
        return ao.get(JEMHBlacklistingEntity.class, id);
    }

    /**
     * Get audit meta data, racing condition exists here so we check and persist if missing.  Hence
     * we need to handle the case where the same 
     * meta data is persisted twice
     * @return the single summary data for all audit actions of JEMH
     */
    @Override
    public JEMHAuditMetaDataEntity getAuditEventMetaData()
    {
        JEMHAuditMetaDataEntity entity = null;
        final JEMHAuditMetaDataEntity[] metadataEntities = ao.find(JEMHAuditMetaDataEntity.class);
        if(metadataEntities.length == 0) {
            // may persist more than once...
            entity = ao.create(JEMHAuditMetaDataEntity.class);
        } else {
            entity = metadataEntities[0];
            for(int i=1; i<metadataEntities.length; i++) {
                ao.delete(metadataEntities[i]);
            }
        }
        return entity;
    }
    
    @Override
    public void incrementAuditDomainMetaData(JEMHAuditEventEntity event) {

        final String domain = event.getFromDomain();
        // update meta data
        try 
        {
            final JEMHAuditDomainMetaDataEntity[] configs = ao.find(JEMHAuditDomainMetaDataEntity.class, Query.select().where("DOMAIN = ?", domain));
            JEMHAuditDomainMetaDataEntity domainData = null;
            if(configs.length > 0) {
                domainData = configs[0];
            } else {
                domainData = ao.create(JEMHAuditDomainMetaDataEntity.class);
                domainData.setDomain(domain);
                domainData.setJEMHAuditMetaDataEntity(getAuditEventMetaData());
            }
            domainData.setRecordCount(domainData.getRecordCount()+1);
            domainData.save();
        } catch (Exception e) {
            LOG.error("Unexpected error during incrementAuditDomainMetaData(): " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Reset all monitoring values
     */
    @Override
    public void resetAuditMetaData()
    {
        final JEMHAuditMetaDataEntity md = getAuditEventMetaData();
        md.setBytesUsedOnDisk(0);
        md.setDroppedCount(0);
        md.setCanHandleCount(0);
        md.setEventCount(0);
        md.setExceptionCount(0);
        md.setFilteredCount(0);
        md.setForwardedCount(0);
        md.setProcessedOkCount(0);
        md.setRejectedCount(0);
        md.setUnknownCount(0);
        md.save();
        final JEMHAuditDomainMetaDataEntity[] domainMd = md.getDomainMetaData();
        for(int i=0; i<domainMd.length; i++) {
            ao.delete(domainMd[i]);
        }
        final JEMHAuditProjectMetaDataEntity[] projectMd = md.getProjectMetaData();
        for(int i=0; i<projectMd.length; i++) {
            ao.delete(projectMd[i]);
        }
    }
    
    @Override
    public void incrementAuditProjectMetaData(JEMHAuditEventEntity event)
    {
        final String createdIssueKeys = event.getCreatedIssues();
        final String commentedIssueKeys = event.getCommentedIssues();

        if(commentedIssueKeys == null && createdIssueKeys == null) {
            return;
        }
        String projectKey = null;
        if(createdIssueKeys != null) {
            final String[] keys = EMHStringUtils.extractMultipleValuesFrom(createdIssueKeys);
            if( keys.length >= 1 ) {
                projectKey = keys[0].split("-")[0];
            }
        } else {
            final String[] keys = EMHStringUtils.extractMultipleValuesFrom(commentedIssueKeys);
            if( keys.length >= 1 ) {
                projectKey = keys[0].split("-")[0];
            }
        }

        final JEMHAuditProjectMetaDataEntity[] items = ao.find(JEMHAuditProjectMetaDataEntity.class, Query.select().where("PROJECT_KEY = ?", projectKey));
        JEMHAuditProjectMetaDataEntity projectData = null;
        if(items.length > 0) {
            projectData = items[0];
        } else {
            projectData = ao.create(JEMHAuditProjectMetaDataEntity.class);
            projectData.setProjectKey(projectKey);
            projectData.setJEMHAuditMetaDataEntity(getAuditEventMetaData());
        }
        projectData.setRecordCount(projectData.getRecordCount()+1);
        projectData.save();
    }

    /**
     * Create a regexp configuration entity.
     * 
     * @return the new regexp configuration entity
     */
    @Override
    public JEMHRegexpConfigurationEntity createRegexpFPConfigEntity()
    {
        // Created without creation details.
        return ao.create(JEMHRegexpConfigurationEntity.class);
    }

    /**
     * Remove regular expression configuration
     * @param regexpProcConfig
     */
    @Override
    public void delete(JEMHRegexpConfigurationEntity regexpProcConfig)
    {
        final JEMHRegexpFieldMappingEntity[] fieldMappings = regexpProcConfig.getFieldMappings();
        for(int i=0; i<fieldMappings.length; i++) {
            delete(fieldMappings[i]);
        }
        ao.delete(regexpProcConfig);
    }

    @Override
    public JEMHRegexpConfigurationEntity getRegexpFPConfigEntity(Integer id)
    {
        return ao.get(JEMHRegexpConfigurationEntity.class, id);
    }
    
    /**
     * Create a regexp field mapping entity.
     * 
     * @return the new regexp field mapping entity
     */
    @Override
    public JEMHRegexpFieldMappingEntity createRegexpFPFieldMappingEntity()
    {
        return ao.create(JEMHRegexpFieldMappingEntity.class);
    }

    /**
     * Remove regular expression field mapping configuration
     * 
     * @param aMapping
     */
    @Override
    public void delete(JEMHRegexpFieldMappingEntity aMapping)
    {
        ao.delete(aMapping);
    }

    @Override
    public JEMHRegexpFieldMappingEntity getRegexpFPFieldMappingEntity(Integer id)
    {
        return ao.get(JEMHRegexpFieldMappingEntity.class, id);
    }

    @Override
    public void delete(JEMHWebFormConfigEntity webformConfig)
    {
        final JEMHWebFormItemEntity[] items = webformConfig.getWebFormItems();
        if(items.length > 0)  {
            for(int i=0; i<items.length; i++) {
                delete(items[i]);
            }
        }
        ao.delete(webformConfig);
    }

    @Override
    public JEMHWebFormConfigEntity createWebFormConfigurationEntity()
    {
       return ao.create(JEMHWebFormConfigEntity.class);
    }

    @Override
    public JEMHWebFormConfigEntity getWebFormConfigurationById(Integer entity)
    {
        return ao.get(JEMHWebFormConfigEntity.class, entity);
    }

    @Override
    public void delete(JEMHWebFormItemEntity webformItemConfig)
    {
        ao.delete(webformItemConfig);
    }

    @Override
    public JEMHWebFormItemEntity createWebFormItemEntity()
    {
        return ao.create(JEMHWebFormItemEntity.class);
    }

    @Override
    public JEMHWebFormItemEntity getWebFormItemById(Integer entity)
    {
        return ao.get(JEMHWebFormItemEntity.class, entity);
    }

    /**
     * Return list of project keys that are using this template setup.
     *
     * @param ts
     * @return list of listener projects
     */
    @Override
    public List<String> getListenersUsing(JEMHTemplateSetEntity ts)
    {
        List<String> listenerProjects = new ArrayList<String>();

        final JEMHLsnProjMapping[] all = ao.find(JEMHLsnProjMapping.class);
        for( JEMHLsnProjMapping aMapping : all) {
            final JEMHLsnNonJiraProjTemplMapping[] nonJiraTemplateMappings = aMapping.getNonJiraTemplateMappings();
            for(JEMHLsnNonJiraProjTemplMapping nonJiraTemplateMapping : nonJiraTemplateMappings) {
                if( nonJiraTemplateMapping.getTemplateSetId() == ts.getID() ) {
                    listenerProjects.add(aMapping.getProjectKeys());
                }
            }
            final JEMHLsnJiraProjTemplMapping[] jiraTemplateMappings = aMapping.getJiraTemplateMappings();
            for(JEMHLsnJiraProjTemplMapping jiraTemplateMapping : jiraTemplateMappings) {
                if( jiraTemplateMapping.getTemplateSetId() == ts.getID() ) {
                    if(!listenerProjects.contains(aMapping.getProjectKeys())) {
                        listenerProjects.add(aMapping.getProjectKeys());
                    }
                }
            }
        }
        return listenerProjects;
    }

    /**
     * Return the notification events of the issue ordered by id.
     *
     * @param issue to scope events on
     * @param ascending true for ascending id order, false for descending
     * @return array of notification events.
     */
    @Override
    public JEMHNotificationHistoryEntity[] getNotificationHistory(Issue issue, boolean ascending)
    {
        // Issue's history rows ordered by id, ascending or descending as asked.
        Query q = null;
        if(ascending) {
            q = Query.select().where("ISSUE_KEY = ?", issue.getKey()).order("ID ASC");
        } else {
            q = Query.select().where("ISSUE_KEY = ?", issue.getKey()).order("ID DESC");
        }
        return ao.find(JEMHNotificationHistoryEntity.class, q);
    }

    /**
     * Create notification history entity without properties set.
     *
     * @return notification event.
     */
    @Override  
    public JEMHNotificationHistoryEntity createNotificationHistory()
    {
        // Created with no properties set; the caller fills them in.
        return ao.create(JEMHNotificationHistoryEntity.class);
    }

    /**
     * Create notification history element with essential properties
     * @param event to fetch data from
     * @param direction of the notification
     * @param transport mechanism used
     * @return the entity created and persisted
     */
    @Override
    public JEMHNotificationHistoryEntity createNotificationHistory(IssueEvent event, JEMHNotificationHistoryEntity.NotificationDirection direction, JEMHNotificationHistoryEntity.TransportType transport)
    {
        final JEMHNotificationHistoryEntity entity = ao.create(JEMHNotificationHistoryEntity.class);
        Issue issue = event.getIssue();
        
        final String eventIssueKey = issue.getKey();
        entity.setIssueKey(issue.getKey());
        
        entity.setTransportType(transport);
        entity.setProject(issue.getProjectObject().getKey());
        entity.setDate(new java.util.Date(System.currentTimeMillis()));
        entity.setEvent(event.getEventTypeId());
        entity.setDirection(direction);
        ApplicationUser remoteUser = event.getUser();
        if(remoteUser != null) {
            String key = remoteUser.getKey();
            entity.setEventInitiator(key);
        }
        if(issue.getAssignee() != null) {
            entity.setAssignee(issue.getAssignee().getKey());
        }
        if(event.getComment() != null) {
            entity.setComment(event.getComment().getId());
        }
        
        // link a recent audit event for the same issue, if one is found
        final JEMHAuditEventEntity[] auditEvents = getAuditEventEntities(new Timestamp(System.currentTimeMillis()-5000), 10);
        for(int i=0; i<auditEvents.length; i++) {
            final String issueKey = auditEvents[i].getIssueKey();
            if(issueKey != null && issueKey.equals(eventIssueKey)) {
                entity.setAudit(auditEvents[i].getID());
                break;
            }
        }
        
        
        entity.save();
        return entity;
    }

    /**
     * Create notification history element with essential properties from direct outbound messages.
     * @param issue the message relates to, may be null
     * @param message to fetch data from
     * @param audit event linked to this
     * @param direction the direction pertaining to outgoing notification data.
     * @return the entity created and persisted
     */
    @Override
    public JEMHNotificationHistoryEntity createNotificationHistory(Issue issue, Message message, JEMHAuditEventEntity audit, JEMHNotificationHistoryEntity.NotificationDirection direction)
            throws MessagingException
    {
        final JEMHNotificationHistoryEntity entity = ao.create(JEMHNotificationHistoryEntity.class);
        
        if(issue != null) {
            entity.setIssueKey(issue.getKey());
            entity.setProject(issue.getProjectObject().getKey());
        }
        entity.setDate(new Date(System.currentTimeMillis()));

        String decodedSubject = null;
        if(message.getSubject() != null) {
            // filter unwanted characters out of the subject
            decodedSubject = CharTypeFilter.filterText(message.getSubject());

        } else if(issue != null) {
            decodedSubject = issue.getSummary();
        }
        entity.setSubject(decodedSubject);
        entity.setTransportType(JEMHNotificationHistoryEntity.TransportType.email);
        entity.setDirection(direction);
        entity.setAudit(audit.getID());

        entity.save();
        return entity;
    }

    /**
     * Return entity idenfied by the given id.
     * @param id
     * @return the notification history entity
     */
    @Override
    public JEMHNotificationHistoryEntity getNotificationHistory(int id)
    {
        // Returns null for an unknown id.
        return ao.get(JEMHNotificationHistoryEntity.class, id);
    }

    @Override
    public void deleteNotificationHistory(Issue issue) {
        final JEMHNotificationHistoryEntity[] history = getNotificationHistory(issue, true);
        for(int i=0; i<history.length; i++ ) {
            ao.delete(history[i]);
            try {
                // short pause between deletes
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LOG.error("Interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }

	/**
	 * Removes all History entities belonging to a specific Project
	 * 
	 * @param p
	 *            The Project being deleted
	 */
	@Override
	public void deleteNotificationHistory(com.atlassian.jira.project.Project p) {

		JEMHNotificationHistoryEntity[] historyItems = ao
				.find(JEMHNotificationHistoryEntity.class,
						Query.select().where("PROJECT = ?", p.getKey()));

		for (int i = 0; i < historyItems.length; i++) {
			ao.delete(historyItems[i]); // delete the entity

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				LOG.error("Interrupted", e);
                Thread.currentThread().interrupt();
			}
		}

	}

	/**
	 * Removes all history from the database.
	 */
	@Override
	public void deleteAllHistory() {
		// Same paced delete over every history row in the table.
		JEMHNotificationHistoryEntity[] historyItems = ao
				.find(JEMHNotificationHistoryEntity.class);
		for (int i = 0; i < historyItems.length; i++) {
			ao.delete(historyItems[i]); // delete the entity
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				LOG.error("Interrupted", e);
                Thread.currentThread().interrupt();
			}
		}

	}

	@Override
	public JEMHAutoLabelConfigEntity createAutoLabelConfigEntity() {
		JEMHAutoLabelConfigEntity entity = ao.create(JEMHAutoLabelConfigEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public void delete(JEMHAutoLabelConfigEntity autoLabelConfig) {
		if (autoLabelConfig != null) {
			JEMHAutoLabelIgnoreEntity[] ignores = autoLabelConfig
					.getAutoLabelIgnores();
			if (ignores != null) {
				for (int i = 0; i < ignores.length; i++) {
					delete(ignores[i]);
				}
			}
			JEMHAutoLabelSubstEntity[] subs = autoLabelConfig
					.getAutoLabelSubsts();
			if (subs != null) {
				for (int i = 0; i < subs.length; i++) {
					delete(subs[i]);
				}
			}
			ao.delete(autoLabelConfig);
		}
	}

	@Override
	public void delete(JEMHAutoLabelIgnoreEntity anIgnore) {
		if (anIgnore != null) {
			ao.delete(anIgnore);
		}
	}

	@Override
	public JEMHAutoLabelIgnoreEntity createAutoLabelIgnoreEntity() {
		JEMHAutoLabelIgnoreEntity entity = ao.create(JEMHAutoLabelIgnoreEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public JEMHAutoLabelSubstEntity createAutoLabelSubstEntity() {
		JEMHAutoLabelSubstEntity entity = ao.create(JEMHAutoLabelSubstEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public void delete(JEMHAutoLabelSubstEntity aSubstitution) {
		if (aSubstitution != null) {
			ao.delete(aSubstitution);
		}
	}

	@Override
	public JEMHAutoLabelConfigEntity getAutoLabelConfig(int id) {
		return ao.get(JEMHAutoLabelConfigEntity.class, id);
	}

	@Override
	public JEMHAutoLabelSubstEntity getAutoLabelSubst(int id) {
		return ao.get(JEMHAutoLabelSubstEntity.class, id);
	}

	@Override
	public JEMHAutoLabelIgnoreEntity getAutoLabelIgnore(int id) {
		return ao.get(JEMHAutoLabelIgnoreEntity.class, id);
	}

	@Override
	public JEMHColonSuffixFPEntity createColonSuffixConfigEntity() {
		JEMHColonSuffixFPEntity entity = ao.create(JEMHColonSuffixFPEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public void delete(JEMHColonSuffixFPEntity fpConfig) {
		ao.delete(fpConfig);
	}

	@Override
	public JEMHColonSuffixFPEntity getColonSuffixFPConfigEntity(Integer id) {
		return ao.get(JEMHColonSuffixFPEntity.class, id);
	}

	@Override
	public JEMHSyncEventTrackerEntity getSyncEvent(String issueKey) {
		JEMHSyncEventTrackerEntity[] allEvents = ao.find(JEMHSyncEventTrackerEntity.class);
		long now = System.currentTimeMillis();
		Timestamp autopurge = new Timestamp(now - 5 * 60 * 1000);
		JEMHSyncEventTrackerEntity match = null;
		for (int i = 0; i < allEvents.length; i++) {
			JEMHSyncEventTrackerEntity entity = allEvents[i];
			boolean beforePurge = entity.getCreatedTime().before(autopurge);
			String entityKey = entity.getLocalIssueKey();
			if (beforePurge) {
				ao.delete(entity); // autopurge
			} else {
				if (issueKey.equals(entityKey) && (match == null)) {
					match = entity;
				}
			}
		}
		return match;
	}

	@Override
	public JEMHSyncEventTrackerEntity createSyncEvent(String localIssueKey, String remoteIssueKey) {
		// purge old entries
		JEMHSyncEventTrackerEntity[] allEvents = ao.find(JEMHSyncEventTrackerEntity.class);
		long now = System.currentTimeMillis();
		Timestamp autopurge = new Timestamp(now - 5 * 60 * 1000);
		JEMHSyncEventTrackerEntity match = null;
		for (int i = 0; i < allEvents.length; i++) {
			JEMHSyncEventTrackerEntity entity = allEvents[i];
			if (entity.getCreatedTime().before(autopurge)) {
				ao.delete(entity); // autopurge
			}
		}
		JEMHSyncEventTrackerEntity entity = ao.create(JEMHSyncEventTrackerEntity.class);
		entity.setLocalIssueKey(localIssueKey);
		entity.setRemoteIssueKey(remoteIssueKey);
		entity.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		entity.save();
		return entity;
	}

	@Override
	public void delete(JEMHSyncEventTrackerEntity entity) {
		ao.delete(entity);
	}

	@Override
	public JEMHSyncEventTrackerEntity[] getAllJEMHSyncEventTrackerEntities() {
		return ao.find(JEMHSyncEventTrackerEntity.class, Query.select().order("ID DESC"));
	}

	@Override
	public JEMHLsnTransportEntity createTransportProjectMapping(JEMHLsnProjMapping projectMapping,
			IJEMHTransportProvider transport) {
		JEMHLsnTransportEntity te = ao.create(JEMHLsnTransportEntity.class);
		te.setProjectMapping(projectMapping);
		te.setTransportKey(transport.getKey());
		te.setCreated(new Timestamp(System.currentTimeMillis()));
		te.save();
		return te;
	}

	@Override
	public void delete(JEMHLsnTransportEntity jemhLsnTransportEntity) {
		JEMHLsnTransportTemplMapping[] mappings = jemhLsnTransportEntity
				.getTransportTemplateMappings();
		for (int i = 0; i < mappings.length; i++) {
			delete(mappings[i]);
		}
		ao.delete(jemhLsnTransportEntity);
	}

	@Override
	public void delete(JEMHLsnTransportTemplMapping jemhLsnTransportTemplMapping) {
		ao.delete(jemhLsnTransportTemplMapping);
	}

	@Override
	public JEMHLsnTransportTemplMapping createTransportTemplateMapping() {
		return ao.create(JEMHLsnTransportTemplMapping.class);
	}

	@Override
	public List<JEMHLsnTransportEntity> getTransportsUsing(JEMHTemplateSetEntity ts) {

		List<JEMHLsnTransportEntity> transportsUsing = new ArrayList<JEMHLsnTransportEntity>();

		JEMHLsnTransportEntity[] allTransports = ao.find(JEMHLsnTransportEntity.class);
		for (int i = 0; i < allTransports.length; i++) {
			JEMHLsnTransportEntity aTransport = allTransports[i];
			JEMHLsnTransportTemplMapping[] transportTemplateMappings = aTransport
					.getTransportTemplateMappings();
			for (int j = 0; j < transportTemplateMappings.length; j++) {
				if (transportTemplateMappings[j].getTemplateSetId() == ts.getID()) {
					if (!transportsUsing.contains(aTransport)) {
						transportsUsing.add(aTransport);
					}
				}
			}
		}

		return transportsUsing;
	}

	@Override
	public JEMHLsnTransportEntity getTransportConfigEntity(int id) {
		JEMHLsnTransportEntity transportEntity = null;
		JEMHLsnTransportEntity[] allTransports = ao.find(JEMHLsnTransportEntity.class);
		for (int i = 0; i < allTransports.length; i++) {
			if (allTransports[i].getID() == id) {
				transportEntity = allTransports[i];
			}
		}
		return transportEntity;
	}

	@Override
	public List<String> getProjectsUsingTransportConfig(int configId, String transportKey) {
		List<String> projectKeys = new ArrayList<String>();
		JEMHLsnConfigEntity listenerConfig = getListenerConfiguration();
		JEMHLsnProjMapping[] projectMappings = listenerConfig.getProjectMappings();
		for (int i = 0; i < projectMappings.length; i++) {
			boolean match = false;
			JEMHLsnTransportEntity[] transports = projectMappings[i].getTransports();
			for (int j = 0; j < transports.length; j++) {
				String aTransportKey = transports[j].getTransportKey();
				int aTransportConfigId = transports[j].getTransportConfigId();
				if (aTransportKey.equals(transportKey) && (aTransportConfigId == configId)) {
					match = true;
					break;
				}
			}
			if (match) {
				projectKeys.add(projectMappings[i].getProjectKeys());
			}
		}
		return projectKeys;
	}

	@Override
	public JEMHSenderAddressTrackerEntity createSenderAddressTracker(String address,
			Long issueId, String issueKey) {
		JEMHSenderAddressTrackerEntity e = ao.create(JEMHSenderAddressTrackerEntity.class,
				new DBParam("EMAIL_ADDRESS", address.trim()), new DBParam("ISSUE_ID", issueId),
				new DBParam("ISSUE_KEY", issueKey.trim()));
		updateEntityCreationDetails(e);
		return e;
	}

	@Override
	public JEMHSenderAddressTrackerEntity getLatestSenderAddressTrackersForIsssueSince(
			Timestamp since, Long issueId) {
		JEMHSenderAddressTrackerEntity[] byId = ao.find(
				JEMHSenderAddressTrackerEntity.class,
				Query.select().where("ISSUE_ID = ?", issueId).order("CREATED"));

		JEMHSenderAddressTrackerEntity match = null;
		if (byId.length == 0) {
			LOG.info("no sender found");
			return null;
		} else {
			match = byId[0];
			for (int i = 0; i < byId.length; i++) {
				JEMHSenderAddressTrackerEntity aValue = byId[i];
				LOG.info("Found: #" + aValue.getID() + " dated "
						+ aValue.getCreated().toString() + " for ISSUE #"
						+ aValue.getIssueId() + " / " + aValue.getIssueKey() + " from "
						+ aValue.getEmailAddress());
			}
			return match;
		}

	}

	@Override
	public void delete(JEMHSenderAddressTrackerEntity e) {
		ao.delete(e);
	}

	@Override
	public void deleteSenderAddressTrackerEntiesOlderThan(Timestamp since) {
		Query delQuery = Query.select().where("CREATED < ?", since);
		int count = ao.count(JEMHSenderAddressTrackerEntity.class, delQuery);
		if (count > 0) {
			try {
				int i = ao.deleteWithSQL(JEMHSenderAddressTrackerEntity.class,
						"CREATED < ?", since);
				LOG.info("Purged " + i + " SenderAddressTracker entities.");
			} catch (Exception e) {
				// try again with quoted field name
				try {
					int i = ao.deleteWithSQL(JEMHSenderAddressTrackerEntity.class,
							"\"CREATED\" < ?", since);
					LOG.info("Purged (with quoted field)" + i
							+ " SenderAddressTracker entities.");
				} catch (Exception e2) {
					LOG.error("Failed to delete old SenderAddressTracker"
							+ " entities, unquoted and quoted field names tried: "
							+ e2.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public JEMHUserSignupEntity createUserSignup(InternetAddress address, String guid,
			int profileId) throws AddressException {
		address.validate();
		JEMHUserSignupEntity e = ao.create(JEMHUserSignupEntity.class,
				new DBParam("FROM_ADDRESS", address.getAddress()),
				new DBParam("FROM_PERSONAL",
						(address.getPersonal() != null ? address.getPersonal() : address
								.getAddress())),
				new DBParam("GUID", guid), new DBParam("PROFILE_ID", profileId));
		updateEntityCreationDetails(e);
		deleteUserSignupEntiesOlderThan(new Timestamp(
				System.currentTimeMillis() - USER_SIGNUP_TIMEOUT));
		return e;
	}

	@Override
	public void delete(JEMHUserSignupEntity e) {
		ao.delete(e);
	}

	@Override
	public void deleteUserSignupEntiesOlderThan(Timestamp since) {
		Query delQuery = Query.select().where("CREATED < ?", since);
		int count = ao.count(JEMHUserSignupEntity.class, delQuery);
		if (count > 0) {
			try {
				int i = ao.deleteWithSQL(JEMHUserSignupEntity.class, "CREATED < ?", since);
				LOG.info("Purged " + i + " JEMHUserSignupEntity entities.");
			} catch (Exception e) {
				// try again with quoted field name
				try {
					int i = ao.deleteWithSQL(JEMHUserSignupEntity.class, "\"CREATED\" < ?",
							since);
					LOG.info("Purged (with quoted field)" + i + " JEMHUserSignupEntity"
							+ " entities.");
				} catch (Exception e2) {
					LOG.error("Failed to delete old JEMHUserSignupEntity"
							+ " entities, unquoted and quoted field names tried: "
							+ e2.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public JEMHAuditEventEntity[] getUsersHeldAuditHistory(ApplicationUser user) {

		String address = user.getEmailAddress();
		deleteUserSignupEntiesOlderThan(new Timestamp(
				System.currentTimeMillis() - USER_SIGNUP_TIMEOUT));

		return ao.find(
				JEMHAuditEventEntity.class,
				Query.select()
						.where("FROM_ADDRESS = ? AND PROCESS_OUTCOME = ?", address,
								IJEMHFPAuditEventEntiyDef.ProcessingOutcome.HOLD.name())
						.order("CREATED DESC"));
	}

	@Override
	public JEMHUserSignupEntity getUserSignup(String guid) {
		JEMHUserSignupEntity match = null;
		JEMHUserSignupEntity[] entities = ao.find(JEMHUserSignupEntity.class, Query.select()
				.where("GUID = ?", guid).order("CREATED DESC"));
		if (entities.length > 0) {
			match = entities[0];
		}
		return match;
	}

	@Override
	public JEMHPreProcTaskEntity createPreProcTask(JEMHConfigEntity config,
			String uniqueTypeGroupKey, List<ConfigField> fields) {
		JEMHPreProcTaskEntity task = ao.create(JEMHPreProcTaskEntity.class, new DBParam("KEY",
				uniqueTypeGroupKey));
		task.setConfiguration(config);
		updateEntityCreationDetails(task);
		task.save();
		if (fields != null) {
			Iterator<ConfigField> iterator = fields.iterator();
			while (iterator.hasNext()) {
				ConfigField configField = iterator.next();
				JEMHPropertyEntity pe = ao.create(JEMHPropertyEntity.class);
				pe.setPreProcTask(task);
				pe.setKey(configField.getName());
				pe.setValue(configField.getValue());
				updateEntityCreationDetails(pe);
				pe.save();
			}
		}
		return task;
	}

	@Override
	public void delete(JEMHPreProcTaskEntity task) {
		JEMHPropertyEntity[] properties = task.getProperties();
		for (int i = 0; i < properties.length; i++) {
			deleteProperty(properties[i]);
		}
		ao.delete(task);
	}

	@Override
	public void deleteProperty(JEMHPropertyEntity property) {
		ao.delete(property);
	}

	@Override
	public void deleteProperty(int propertyId) {
		// Unknown ids are ignored.
		JEMHPropertyEntity loneProperty = ao.get(JEMHPropertyEntity.class, propertyId);
		if (loneProperty != null) {
			ao.delete(loneProperty);
		}
	}

	@Override
	public JEMHPropertyEntity createProperty(String key, String value) {
		// KEY and VALUE are set at insert; the caller links the property to a task.
		JEMHPropertyEntity property = ao.create(JEMHPropertyEntity.class,
				new DBParam("KEY", key), new DBParam("VALUE", value));
		updateEntityCreationDetails(property);
		return property;
	}

	@Override
	public JEMHPreProcTaskEntity getPreProcTask(int id) {
		return ao.get(JEMHPreProcTaskEntity.class, id);
	}

	@Override
	public JEMHStatusNotificationEntity getStatusNotificationConfig() {
		JEMHStatusNotificationEntity config = null;
		JEMHStatusNotificationEntity[] configs = ao
				.find(JEMHStatusNotificationEntity.class);
		if (configs.length == 1) {
			config = configs[0];
		} else if (configs.length > 1) {
			// clean any duplicates, keeping the first
			config = configs[0];
			for (int i = 1; i < configs.length; i++) {
				ao.delete(configs[i]);
			}
		} else {
			// auto-create the entity if there is not one
			config = createStatusNotificationConfig("fixme");
		}
		if ((config != null) && (config.getCustomJql() != null)
				&& (config.getCustomJql().equals("(issueType=bug OR issueType=Task"))) {
			// fix a stored default that lacks its closing bracket
			config.setCustomJql("(issueType=bug OR issueType=Task)");
			config.save();
		}
		return config;
	}

	@Override
	public void delete(JEMHStatusNotificationEntity e) {
		ao.delete(e);
	}

	@Override
	public JEMHStatusNotificationEntity createStatusNotificationConfig(String username) {
		JEMHStatusNotificationEntity config = ao
				.create(JEMHStatusNotificationEntity.class);
		ApplicationUser userByName = ComponentAccessor.getUserManager().getUserByName(username);
		if (userByName != null) {
			config.setContextUser(userByName.getKey());
		}
		config.setSchedule(JEMHStatusNotificationEntity.Schedule.off.name());
		config.setUseEmailOnlyCustomFields(true);
		config.setUseJiraUserCustomFields(true);
		config.setHistoryWindow(14);
		config.setCustomJql("(issueType=bug OR issueType=Task)");
		config.setNotificationFormat(JEMHStatusNotificationEntity.NotificationFormat.html.name());
		config.setResolvedStatuses("resolved,closed,done");
		config.setBlacklistAddresseeRegexps(".*@disabled.com");
		config.save();
		return config;
	}

	@Override
	public ProjectAdHocSecurityBean getProjectAdHocSecurity(Project p) {
		return fAdHocConfigMgr.getProjectAdHocSecurity(p);
	}

	@Override
	public ProjectAdHocSecurityBean getGlobalAdHocSecurity() {
		return fAdHocConfigMgr.getGlobalAdHocSecurity();
	}

	@Override
	public void setGlobalAdHocSecurity(ProjectAdHocSecurityBean bean) {
		fAdHocConfigMgr.setProjectAdHocSecurity(null, bean);
	}
	
	
	@Override
	public void setProjectAdHocSecurity(Project project, ProjectAdHocSecurityBean bean) {
		fAdHocConfigMgr.setProjectAdHocSecurity(project, bean);
	}

	
	@Override
	public String getUserMacros() {
		IJEMHCachedAuditConfig config = getCacheManager().getCachedAuditConfig();
		String macros = config.getUserMacros();
		if (macros == null) macros = "";
		return macros;
	}
	
	@Override
	public void setUserMacros(String macros) {
		JEMHAuditConfigEntity config = getAuditConfigEntity();
		config.setUserMacros(macros);
		saveAuditConfigEntity(config);
	}

	
	@Override
	public String getGlobalMacros() {
		return this.fDataService.getGlobalMacros();
	}
	
	@Override
	public String getMergedMacros() {
		String global = getGlobalMacros();
		IJEMHCachedUserMacro user = getCacheManager().getUserMacros();
		StringBuilder combined = new StringBuilder();
		if (global != null) {
			combined.append(global);
		}
		if (user != null) {
			combined.append("\n" + user.getUserMacros());
		}
		combined.append("\n#macro ( jemhRenderValidationTestMacro ) \n#end\n#jemhRenderValidationTestMacro()\n"); //$NON-NLS-1$
		return combined.toString();
	}
	
	
	@Override
	public JEMHFeatureEnablementEntity getFeatureEnablement() {
		JEMHFeatureEnablementEntity enabledFeatures = null;
		try {
			JEMHFeatureEnablementEntity[] results = ao.find(JEMHFeatureEnablementEntity.class);
			if (results.length != 0) {
				enabledFeatures = results[0];
			} else {
				enabledFeatures = ao.create(JEMHFeatureEnablementEntity.class);
			}
		} catch (Exception e) {
			LOG.error("No enabled features config found");
		}
		return enabledFeatures;
	}
	
	@Override
	public void saveFeatureEnablement(FeatureEnablementBean featureEnablementBean) {
		JEMHFeatureEnablementEntity enabledFeatures = null;
		try {
			JEMHFeatureEnablementEntity[] results = ao.find(JEMHFeatureEnablementEntity.class);
			// Bean values are copied onto the existing row, or onto a newly created one.
			if (results.length != 0) {
				enabledFeatures = results[0];
			} else {
				enabledFeatures = ao.create(JEMHFeatureEnablementEntity.class);
			}
			enabledFeatures.setIssueAdHocEnabled(featureEnablementBean.isIssueAdHocEnabled());
			enabledFeatures.setNewUIEnabled(featureEnablementBean.isNewUIEnabled());
			enabledFeatures.save();
			getCacheManager().putFeatureEnablement(enabledFeatures);
		} catch (Exception e) {
			LOG.error("No enabled features config found");
		}
	}
	
	@Override
	public boolean isNotifHistEnabledForProject(Project project) {
		boolean enabled = false;
		JEMHLsnProjMapping mapping = getListenerProjectMappingByProjectKey(project.getKey());
		if (mapping != null) {
			boolean isStoreHistory = mapping.isStoreHistory();
			if (isStoreHistory) {
				JEMHSupport support = new JEMHSupport(this, fDataService, fJiraDataAccessor, fPlm, fVelocityManager);
				try {
					enabled = support.isSupportEnabled();
				} catch (Exception e) { }
			} 
		}
		return enabled;
	}

	
	@Override
	public boolean isCachedNotifHistEnabledForProject(Project project) {
        boolean cachedEnabled = false;
        try {
            IJEMHCachedNotifHistEnablement tmp = getCacheManager().getNotifHistEnabled(project.getId());
            if (tmp == null) {
                cachedEnabled = isNotifHistEnabledForProject(project);
                JEMHCachedNotifHistEnablement bean = new JEMHCachedNotifHistEnablement();
                bean.setProjectId(project.getId());
                bean.setEnabled(cachedEnabled);
                bean.setLastChecked(System.currentTimeMillis());
                IJEMHCachedNotifHistEnablement cached = getCacheManager().putNotifHistEnabled(bean);
                LOG.debug("isCachedNotifHistById, project: " + project.getKey() + " : " + cached.isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                cachedEnabled = tmp.isEnabled();
            }
        } catch (Exception e) {
            LOG.debug("Notification History not enabled for project: " + project.getKey() + " / " + project.getId()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return cachedEnabled;
	}
    
	// ====================================
	// ==
	// == LDAP CONFIG
	// ==
	// ==
	// ====================================
	@Override
	public LdapDetailsDTO getLdapDto(JEMHLDAPConfigEntity e) {
		LdapDetailsDTO dto = new LdapDetailsDTO();
		DTObuilder.updateDto(new UILDAPConfigBean(e), dto);		
		return dto;
	}	
	

	// ====================================
	// ==
	// == AUDIT SUMMARY
	// ==
	// ==
	// ====================================	
	@Override
	public JEMHAuditSummaryEntity createAuditSummary(Project p) {
		// Inserted with the project's id; the caller fills in the totals.
		return ao.create(JEMHAuditSummaryEntity.class, new DBParam("PROJECT_ID", p.getId())); //$NON-NLS-1$
	}

	@Override
	public JEMHAuditSummaryEntity getAuditSummary(Project p) {
		JEMHAuditSummaryEntity summary = null;
		JEMHAuditSummaryEntity[] summaryArr = ao.find(JEMHAuditSummaryEntity.class, Query.select().where("PROJECT_ID = ?", new Object[]{p.getId()})); //$NON-NLS-1$
		if (summaryArr.length > 0) {
			summary = summaryArr[0];
		} else {
			summary = createAuditSummary(p);
		}
		return summary;
	}

	@Override
	public void delete(JEMHAuditSummaryEntity summary) {
		ao.delete(new RawEntity[]{(RawEntity) summary});
	}

	/**
	 * Serialises a one-entry map from the sender's address to 1 as JSON and stores it in the top
	 * senders column.
	 */
	private void updateForTopSender(ObjectMapper m, JEMHAuditSummaryEntity summary, InternetAddress sender) {
		Map<String,Long> topSenderMap = new HashMap<String,Long>();
		topSenderMap.put(sender.getAddress(), 1L);
		String json = m.writeValueAsString(topSenderMap);
		summary.setTopSenders(json);
	}

	/**
	 * Serialises a one-entry map from the issue type id to 1 as JSON into the issue types column.
	 */
	private void updateForIssueType(ObjectMapper m, JEMHAuditSummaryEntity summary, String issueTypeId) {
		Map<String,Long> issueTypeMap = new HashMap<String,Long>();
		issueTypeMap.put(issueTypeId, 1L);
		String json = m.writeValueAsString(issueTypeMap);
		summary.setIssueTypes(json);
	}

	/**
	 * Serialises a one-entry map from the notification type name to 1 as JSON into the
	 * notification types column.
	 */
	private void updateForNotificationType(ObjectMapper m, JEMHAuditSummaryEntity summary, IJEMHDataTypes.NOTIFICATION_TYPE notificationType) {
		Map<String,Long> notificationTypeMap = new HashMap<String,Long>();
		notificationTypeMap.put(notificationType.name(), 1L);
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(notificationTypeMap);
		summary.setNotificationTypes(json);
	}

	/**
	 * Serialises a one-entry map from the event type id, as text, to 1 into the notification types
	 * column.
	 */
	private void updateForIssueEvent(ObjectMapper m, JEMHAuditSummaryEntity summary, IssueEvent issueEvent) {
		Map<String,Long> issueEventTypeMap = new HashMap<String,Long>();
		issueEventTypeMap.put(""+issueEvent.getEventTypeId(), 1L); //$NON-NLS-1$
		String json = m.writeValueAsString(issueEventTypeMap);
		summary.setNotificationTypes(json);
	}

	@Override
	public void updateAuditSummaryForIssueCreated(Issue issue, InternetAddress sender, IJEMHDataTypes.NOTIFICATION_TYPE notificationType, IssueEvent issueEvent) {
		JEMHAuditSummaryEntity summary = getAuditSummary(issue.getProjectObject());
		summary.setIssueCreatedTotal(summary.getIssueCreatedTotal()+1L);
		ObjectMapper mapper = new ObjectMapper();
		updateForTopSender(mapper, summary, sender);
		updateForIssueType(mapper, summary, issue.getIssueTypeId());
		updateForNotificationType(mapper, summary, notificationType);
		if (issueEvent != null) {
			updateForIssueEvent(mapper, summary, issueEvent);
		}
		summary.save();
	}

	@Override
	public void updateAuditSummaryForIssueUpdated(Issue issue, InternetAddress sender, IJEMHDataTypes.NOTIFICATION_TYPE notificationType, IssueEvent issueEvent) {
		JEMHAuditSummaryEntity summary = getAuditSummary(issue.getProjectObject());
		summary.setIssueUpdatedTotal(summary.getIssueUpdatedTotal()+1L);
		ObjectMapper mapper = new ObjectMapper();
		updateForTopSender(mapper, summary, sender);
		updateForIssueType(mapper, summary, issue.getIssueTypeId());
		updateForNotificationType(mapper, summary, notificationType);
		if (issueEvent != null) {
			updateForIssueEvent(mapper, summary, issueEvent);
		}
		summary.save();
	}

	@Override
	public void updateAuditSummaryForNotification(Issue issue, InternetAddress recipient, IJEMHDataTypes.NOTIFICATION_TYPE notificationType, IssueEvent issueEvent) {
		JEMHAuditSummaryEntity summary = getAuditSummary(issue.getProjectObject());
		summary.setIssueUpdatedTotal(summary.getIssueUpdatedTotal()+1L);
		ObjectMapper mapper = new ObjectMapper();
		updateForTopSender(mapper, summary, recipient);
		updateForIssueType(mapper, summary, issue.getIssueTypeId());
		updateForNotificationType(mapper, summary, notificationType);
		if (issueEvent != null) {
			updateForIssueEvent(mapper, summary, issueEvent);
		}
		summary.save();
	}


	// ====================================
	// ==
	// == DIRECTIVE SET LINK
	// ==
	// ==
	// ====================================	
	@Override
	public JEMHDirectiveSetLinkEntity createDirectiveSetLink(String linkGroupId, ApplicationUser appUser, Issue issue, JEMHDirectiveSetEntity directiveSet, int profileId) {
		JEMHDirectiveSetLinkEntity ds = null;
		if (linkGroupId != null && appUser != null && issue != null && directiveSet != null && profileId > 0) {
			String tokenVal = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replaceAll("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			ds = ao.create(JEMHDirectiveSetLinkEntity.class, 
						   new DBParam("LINK_GROUP_ID", linkGroupId), //$NON-NLS-1$
						   new DBParam("CONTEXT_USER_KEY", appUser.getKey()), //$NON-NLS-1$
						   new DBParam("ISSUE_ID", issue.getId()), //$NON-NLS-1$
						   new DBParam("PROFILE_ID", profileId), //$NON-NLS-1$
						   new DBParam("TOKEN", tokenVal), //$NON-NLS-1$
						   new DBParam("CREATED", new Timestamp(System.currentTimeMillis())), //$NON-NLS-1$
						   new DBParam("CREATED_BY", fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey())); //$NON-NLS-1$
			ds.setDirectiveSet(directiveSet);
			ds.save();
			return ds;
		} else {
			throw new IllegalStateException("All values must be set for directive link set creation"); //$NON-NLS-1$
		}
	}
	
	@Override
	public void delete(JEMHDirectiveSetLinkEntity link) {
		// Remove every link sharing this link's group id
		String groupId = link.getLinkGroupId();
		JEMHDirectiveSetLinkEntity[] matches = null;
		try {
			Query q = Query.select().where("LINK_GROUP_ID = ?", new Object[]{groupId}); //$NON-NLS-1$
			matches = ao.find(JEMHDirectiveSetLinkEntity.class, q);
		} catch (Exception e) {
			Query q = Query.select().where("\"LINK_GROUP_ID\" = ?", new Object[]{groupId}); //$NON-NLS-1$
			matches = ao.find(JEMHDirectiveSetLinkEntity.class, q);
		}
		if (matches != null && matches.length > 0) {
			for (int i = 0; i < matches.length; i++) {
				ao.delete(new RawEntity[]{(RawEntity) matches[i]});
			}
		}		
	}
	
	@Override
	public JEMHDirectiveSetLinkEntity getDirectiveSetLink(String token) {
		JEMHDirectiveSetLinkEntity[] matches = null;
		try {
			Query q = Query.select().where("TOKEN = ?", new Object[]{token});			
			matches = ao.find(JEMHDirectiveSetLinkEntity.class, q);
		} catch (Exception e) {
			Query q = Query.select().where("\"TOKEN\" = ?", new Object[]{token});			
			matches = ao.find(JEMHDirectiveSetLinkEntity.class, q);
		}
		JEMHDirectiveSetLinkEntity ret = null;
		if (matches.length > 0) {
			ret = matches[0];
		}
		return ret;
	}
	
	@Override
	public void purgeExpiredDirectiveSetLinks() {
		// Links created more than 30 days ago are removed
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.DAY_OF_YEAR, -30);
		Timestamp since = new Timestamp(c.getTimeInMillis());
		try {
			ao.deleteWithSQL(JEMHDirectiveSetLinkEntity.class, "CREATED < ?", since);
		} catch (Exception e) {
			ao.deleteWithSQL(JEMHDirectiveSetLinkEntity.class, "\"CREATED\" < ?", since);
		}
	}
	
	@Override
	public JEMHDirectiveSetLinkEntity[] getAllDirectiveSetLinks() {
		return ao.find(JEMHDirectiveSetLinkEntity.class);
	}
	
	
	// ====================================
	// ==
	// == DIRECTIVE SET
	// ==
	// ==
	// ====================================
	@Override
	public JEMHDirectiveSetEntity createDirectiveSet(String name, String description, String directives, String toAddress) {		
		return ao.create(JEMHDirectiveSetEntity.class, 
				 new DBParam("NAME", name), //$NON-NLS-1$
				 new DBParam("DESCRIPTION", description), //$NON-NLS-1$
				 new DBParam("DIRECTIVES", directives),  //$NON-NLS-1$
				 new DBParam("TO_ADDRESS", toAddress),  //$NON-NLS-1$
				 new DBParam("STATUS", IJEMHDataTypes.DIRECTIVE_SET_STATUS.disabled.name()), //$NON-NLS-1$
				 new DBParam("CREATED", new Timestamp(System.currentTimeMillis())), //$NON-NLS-1$
				 new DBParam("CREATED_BY", fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey())); //$NON-NLS-1$
	}
	
	@Override
	public void delete(JEMHDirectiveSetEntity directiveSet) {
		JEMHDirectiveSetLinkEntity[] links = directiveSet.getLinks();
		for (int i = 0; i < links.length; i++) {
			delete(links[i]);
		}
		ao.delete(new RawEntity[]{(RawEntity) directiveSet});
	}
	
	@Override
	public void deleteAllDirectiveSetLinks() {
		JEMHDirectiveSetLinkEntity[] all = ao.find(JEMHDirectiveSetLinkEntity.class);
		for (int i = 0; i < all.length; i++) {
			delete(all[i]);
		}		
	}
	
	@Override
	public void deleteAllDirectiveSets() {
		JEMHDirectiveSetEntity[] all = ao.find(JEMHDirectiveSetEntity.class);
		for (int i = 0; i < all.length; i++) {
			delete(all[i]);
		}
	}
	
	@Override
	public JEMHDirectiveSetEntity[] getAllDirectiveSets() {
		// In id order.
		Query q = Query.select().order("ID"); //$NON-NLS-1$
		return ao.find(JEMHDirectiveSetEntity.class, q);
	}
	
	@Override
	public JEMHDirectiveSetEntity getDirectiveSet(int directiveSetId) {
		return ao.get(JEMHDirectiveSetEntity.class, directiveSetId);
	}
	
	
	// ====================================
	// ==
	// == TRANSPORT ITEM
	// ==
	// ==
	// ====================================
	@Override
	public JEMHTransportItemEntity createTransportNotificationItem(ITransportNotificationItem item) {
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String userkey = null;
		if (current != null) {
			userkey = current.getKey();
		}
		
		return ao.create(JEMHTransportItemEntity.class, 
						new DBParam("CONTENT", item.getContent()), //$NON-NLS-1$
						new DBParam("ISSUE_EVENT_ID", item.getIssueEventId()), //$NON-NLS-1$
						new DBParam("ISSUE_KEY", item.getIssueKey()), //$NON-NLS-1$
						new DBParam("NOTIFICATION_SCHEME_ID", item.getNotificationSchemeId()), //$NON-NLS-1$
						new DBParam("PROJECT_ID", item.getProjectId()), //$NON-NLS-1$			
						new DBParam("RECIPIENT_USER_KEYS", item.getRecipientUserKeys() != null ? EMHStringUtils.toCSV(item.getRecipientUserKeys()) : null), //$NON-NLS-1$
						new DBParam("SUBJECT", item.getSubject()), //$NON-NLS-1$
						new DBParam("TRANSPORT_CONFIG_ID", item.getTransportConfigId()), //$NON-NLS-1$
						new DBParam("TRANSPORT_KEY", item.getTransportKey()), //$NON-NLS-1$
						new DBParam("TYPE", item.getType().name()), //$NON-NLS-1$
						new DBParam("CREATED", new Timestamp(System.currentTimeMillis())), //$NON-NLS-1$
						new DBParam("CREATED_BY", userkey)); //$NON-NLS-1$
	}
	
	@Override
	public JEMHTransportItemEntity[] getAllQueuedTransportNotificationItems() {
		return ao.find(JEMHTransportItemEntity.class, Query.select().order("CREATED DESC")); //$NON-NLS-1$
	}
	
	@Override
	public void delete(JEMHTransportItemEntity jemhTransportItemEntity) {
		ao.delete(new RawEntity[]{(RawEntity) jemhTransportItemEntity});		
	}

	
	// ====================================
	// ==
	// == WORKFLOWS
	// ==
	// ==
	// ====================================
	@Override
	public JEMHWorkflowRuleEntity createWorkflowRule(IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION during,	
													 String workflowName,
													 IJEMHDataTypes.RUN_WORKFLOW_CONDITION runCondition,
													 long[] fromStatuses,
													 int[] advanceSteps,
													 IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS runAsCondition,
													 ApplicationUser runAsUser,
													 String properties,
													 String description,
													 String runWhenIssueTypes) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String userkey = null;
		if (current != null) {
			userkey = current.getKey();
		}

		String fromStatusesStr = null; 
		if (fromStatuses != null && fromStatuses.length > 0) {
			fromStatusesStr = EMHStringUtils.toCSV(fromStatuses);
		}
		
		String transitionStr = null; 
		if (advanceSteps != null && advanceSteps.length > 0) {
			transitionStr = EMHStringUtils.toCSV(advanceSteps);
		}
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		return ao.create(JEMHWorkflowRuleEntity.class,  
					new DBParam("USE_DURING", during.name()), //$NON-NLS-1$
					new DBParam("WORKFLOW", workflowName),  //$NON-NLS-1$
					new DBParam("RUN_WHEN_ISSUE_TYPES", runWhenIssueTypes), //$NON-NLS-1$
					new DBParam("RUN_CONDITION", runCondition.name()), //$NON-NLS-1$
					new DBParam("FROM_STATUSES", fromStatusesStr), //$NON-NLS-1$
					new DBParam("TRANSITIONS", transitionStr), //$NON-NLS-1$
					new DBParam("RUN_AS_CONDITION", runAsCondition.name()), //$NON-NLS-1$
					new DBParam("RUN_AS", runAsUser != null ? runAsUser.getKey() : null), //$NON-NLS-1$
					new DBParam("PROPERTIES", properties), //$NON-NLS-1$
					new DBParam("DESCRIPTION", description), //$NON-NLS-1$
					new DBParam("CREATED", ts), //$NON-NLS-1$
					new DBParam("CREATED_BY", userkey) //$NON-NLS-1$
					);
	}
	
	@Override
	public JEMHWorkflowRuleEntity createWorkflowRule(WorkflowRuleBean exportedBean) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String userkey = null;
		if (current != null) {
			userkey = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		final JEMHWorkflowRuleEntity rule = ao.create(JEMHWorkflowRuleEntity.class,
				new DBParam("USE_DURING", exportedBean.getUseDuring()),
				new DBParam("WORKFLOW", exportedBean.getWorkflow()),
				new DBParam("RUN_WHEN_ISSUE_TYPES", exportedBean.getRunWhenIssueTypes()),
				new DBParam("RUN_CONDITION", exportedBean.getRunCondition()),
				new DBParam("FROM_STATUSES", exportedBean.getFromStatuses()),
				new DBParam("TRANSITIONS", exportedBean.getTransitions()),
				new DBParam("RUN_AS_CONDITION", exportedBean.getRunAsCondition()),
				new DBParam("RUN_AS", exportedBean.getRunAsUser() != null ? exportedBean.getRunAsUser().getName() : null),
				new DBParam("PROPERTIES", exportedBean.getProperties()),
				new DBParam("DESCRIPTION", exportedBean.getDescription()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", userkey));
		
		return rule;
	}
	
	@Override
	public JEMHWorkflowRuleEntity copyWorkflowRule(int ruleId) {
		
		JEMHWorkflowRuleEntity copied = null;
		JEMHWorkflowRuleEntity e = getWorkflowRuleById(ruleId);
		
		if (e != null) {
			ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
			String userkey = null;
			if (current != null) {
				userkey = current.getKey();
			}
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			
			copied = ao.create(JEMHWorkflowRuleEntity.class,
					new DBParam("USE_DURING", e.getUseDuring()),
					new DBParam("WORKFLOW", e.getWorkflow()),
					new DBParam("RUN_WHEN_ISSUE_TYPES", e.getRunWhenIssueTypes()),
					new DBParam("RUN_CONDITION", e.getRunCondition()),
					new DBParam("FROM_STATUSES", e.getFromStatuses()),
					new DBParam("TRANSITIONS", e.getTransitions()),
					new DBParam("RUN_AS_CONDITION", e.getRunAsCondition()),
					new DBParam("RUN_AS", e.getRunAs()),
					new DBParam("PROPERTIES", e.getProperties()),
					new DBParam("DESCRIPTION", e.getDescription()),
					new DBParam("CREATED", ts),
					new DBParam("CREATED_BY", userkey));
		}
		
		return copied;
	}

	@Override
	public void delete(JEMHWorkflowRuleEntity rule) {
		
		ao.delete(new RawEntity[]{(RawEntity) rule});
	}
	
	@Override
	public JEMHWorkflowRuleEntity getWorkflowRuleById(int id) {
		
		return ao.get(JEMHWorkflowRuleEntity.class, id);
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping, String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String userkey = null;
		if (current != null) {
			userkey = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", "customfield_changeme!"),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", userkey),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for Project Mapping [" + parentMapping.getProjectKey() + "] #" + parentMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping,
			String customFieldId, String value, IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType, String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for Project Mapping [" + parentMapping.getProjectKey() + "] #" + parentMapping.getID() + ", to apply on: " + applyRule.name());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping, final JEMHProjectScriptMappingEntity scriptMapping, String scriptLanguage, String scriptEngine) {
			
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("SCRIPT_RULE_ID", scriptMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", ""),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > ScriptRule #" + scriptMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping, final JEMHProjectScriptMappingEntity scriptMapping, 
			String customFieldId, String value, IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType, String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("SCRIPT_RULE_ID", scriptMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > ScriptRule #" + scriptMapping.getID());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping,
			JEMHProjectDomainMappingEntity domainMapping, String customFieldId, String value,
			IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType,
			String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("DOMAIN_RULE_ID", domainMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > DomainRule #" + domainMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping,
			JEMHProjectGroupMappingEntity groupMapping, String customFieldId, String value,
			IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType,
			String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("GROUP_RULE_ID", groupMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > GroupRule #" + groupMapping.getID());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping,
			JEMHProjectKeywordMappingEntity keywordMapping, String customFieldId, String value,
			IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType, 
			String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("KEYWORD_RULE_ID", keywordMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > KeywordRule #" + keywordMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping, final JEMHProjectDomainMappingEntity domainMapping, String scriptLanguage, String scriptEngine) {
			
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("DOMAIN_RULE_ID", domainMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", ""),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > DomainRule #" + domainMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping, JEMHProjectGroupMappingEntity groupMapping, String scriptLanguage, String scriptEngine) {
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("GROUP_RULE_ID", groupMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", ""),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > GroupRule #" + groupMapping.getID());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping, JEMHProjectKeywordMappingEntity keywordMapping, String scriptLanguage, String scriptEngine) {
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("KEYWORD_RULE_ID", keywordMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", ""),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > KeywordRule #" + keywordMapping.getID());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault getCustomFieldDefault(int id) {
		
		// Returns null for an unknown id.
		return ao.get(JEMHProjectCfDefault.class, id);
	}

	@Override
	public void delete(JEMHProjectCfDefault customField) {
		ao.delete(new RawEntity[]{(RawEntity) customField});
	}

	@Override
	public JEMHHealthcheckEntity getHealthcheck() {
		
		JEMHHealthcheckEntity[] all = ao.find(JEMHHealthcheckEntity.class);
		JEMHHealthcheckEntity e = null;
		if (all.length == 0) {
			//Create Instance of the single healthcheck object...
			e = ao.create(JEMHHealthcheckEntity.class);
		} else {
			e = all[0];
		}
		
		return e;
	}
	
	@Override
	public JEMHStaticResourceEntity[] getGlobalStaticResources() {
		
		return ao.find(JEMHStaticResourceEntity.class, Query.select().where("PROJECT IS NULL").order("CREATED DESC"));
	}
	
	@Override
	public JEMHStaticResourceEntity[] getProjectStaticResources(Project p) {
		
		return ao.find(JEMHStaticResourceEntity.class, Query.select().where("PROJECT = ?", p.getKey()).order("CREATED DESC"));
	}
	
	@Override
	public JEMHStaticResourceEntity[] getAllProjectStaticResources() {
		
		// Every project scoped resource, newest first.
		return ao.find(JEMHStaticResourceEntity.class, Query.select().where("PROJECT IS NOT NULL").order("CREATED DESC"));
	}

	@Override
	public JEMHStaticResourceEntity[] getAllStaticResources() {
		
		return ao.find(JEMHStaticResourceEntity.class, Query.select().order("CREATED DESC"));
	}

	@Override
	public JEMHStaticResourceEntity createStaticResource(Project project, String contentType, String filename,
			int filesize, int imgRenderWidth, int imgRenderHeight, String description) {

		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if(current != null) {
			username = current.getKey();
		}

		JEMHStaticResourceEntity staticResource = null;
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		//Global resource when no project is given:
		if(project == null) {
			staticResource = ao.create(JEMHStaticResourceEntity.class,
					new DBParam("CREATED", ts),
					new DBParam("CREATED_BY", username),
					new DBParam("CONTENT_TYPE", contentType),
					new DBParam("FILENAME", filename),
					new DBParam("FILESIZE", filesize),
					new DBParam("IMG_RENDER_WIDTH", imgRenderWidth),
					new DBParam("IMG_RENDER_HEIGHT", imgRenderHeight),
					new DBParam("DESCRIPTION", description != null ? description : ""));

		} else {
			staticResource = ao.create(JEMHStaticResourceEntity.class,
					new DBParam("CREATED", ts),
					new DBParam("CREATED_BY", username),
					new DBParam("PROJECT", project.getKey()),
					new DBParam("CONTENT_TYPE", contentType),
					new DBParam("FILENAME", filename),
					new DBParam("FILESIZE", filesize),
					new DBParam("IMG_RENDER_WIDTH", imgRenderWidth),
					new DBParam("IMG_RENDER_HEIGHT", imgRenderHeight),
					new DBParam("DESCRIPTION", description != null ? description : ""));
		}

		return staticResource;
	}

	@Override
	public JEMHStaticResourceEntity getStaticResourceEntity(int id) {
		return ao.get(JEMHStaticResourceEntity.class, id);
	}

	@Override
	public void delete(final JEMHStaticResourceEntity e) {
		ao.delete(new RawEntity[]{e});
	}

	@Override
	public void deleteAllStaticResources() {
		JEMHStaticResourceEntity[] all = ao.find(JEMHStaticResourceEntity.class);
		for(int i = 0; i < all.length; i++) {
			delete(all[i]);
		}
	}

	@Override
	public JEMHProjectEmailConfEntity createPMEmailConfig() {
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if(current != null) {
			username = current.getKey();
		}
		return ao.create(JEMHProjectEmailConfEntity.class
				,new DBParam("CREATED", new Timestamp(System.currentTimeMillis()))
				,new DBParam("CREATED_BY", username));
	}

	@Override
	public JEMHProjectEmailConfEntity getPMEmailConfig(int id) {
		return ao.get(JEMHProjectEmailConfEntity.class, id);
	}

	@Override
	public void delete(final JEMHProjectEmailConfEntity config) {
		ao.delete(new RawEntity[]{config});
	}

	@Override
	public JEMHProjectMappingEntity getDefaultProjectMapping(final JEMHConfigEntity profileConfig) {

		JEMHProjectMappingEntity ret = null;
		if(profileConfig != null) {
			for(JEMHProjectMappingEntity mapping : profileConfig.getProjectMappings()) {
				if(mapping.isDefault()) {
					ret = mapping;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public void setDefaultPMFilterActions(JEMHProjectEmailConfEntity emailConf) {
		if(emailConf != null) {
			emailConf.setPrecedenceActions(String.join(",",
					"bulk=forward",
					"junk=forward",
					"list=forward")
					);
			//fingerprint and spam flag handling default to forward:
			emailConf.setFingerprintAction(IJEMHDataTypes.FingerprintHandlingActions.forward.name());
			emailConf.setXspamFlagAction(IJEMHDataTypes.SpamHandling.forward.name());
			emailConf.save();
		}
	}

	@Override
	public void delete(JEMHScriptFPEntity scriptConfig) {
		ao.delete(new RawEntity[]{scriptConfig});
	}

	@Override
	public JEMHScriptFPEntity createScriptConfigEntity(String relatedEngine) {

		//start from the default ECMAScript script:
		String script = fDataService.getScriptFieldProcEcma();
		JEMHScriptFPEntity e;
		if(relatedEngine != null) {
			e = ao.create(JEMHScriptFPEntity.class,
					new DBParam("SCRIPT", script),
					new DBParam("LANGUAGE", "ECMAScript"),
					new DBParam("ENGINE", relatedEngine)
					);
		} else {
			e = ao.create(JEMHScriptFPEntity.class,
					new DBParam("SCRIPT", script),
					new DBParam("LANGUAGE", "ECMAScript")
					);
		}
		updateEntityCreationDetails(e);
		return e;
	}

	@Override
	public JEMHNotificationSourceAuditEntity createNotificationSourceAuditEntity() {
		JEMHNotificationSourceAuditEntity entity = ao.create(JEMHNotificationSourceAuditEntity.class);
		entity.setCreated(new Timestamp(System.currentTimeMillis()));
		entity.save();
		return entity;
	}

	@Override
	public JEMHNotificationSourceAuditEntity createNotificationSourceAuditEntity(
			long issueEventId, long issueId, String issueKey,
			String projectKey, String type, Timestamp created, String eventUserKey, long commentId)
	{
		DBParam[] dbParams = new DBParam[] {
				new DBParam("ISSUE_EVENT_TYPE_ID", issueEventId),
				new DBParam("ISSUE_ID", issueId),
				new DBParam("ISSUE_KEY", issueKey),
				new DBParam("PROJECT_KEY", projectKey),
				new DBParam("TYPE", type),
				new DBParam("CREATED", created),
				new DBParam("EVENT_USER_KEY", eventUserKey),
				new DBParam("COMMENT_ID", commentId)
		};

		return ao.create(JEMHNotificationSourceAuditEntity.class, dbParams);
	}

	@Override
	public void deleteAllNotificationSourceAuditEntities()
	{
		ao.deleteWithSQL(JEMHNotificationRecipientEntity.class, "1 = 1");
		ao.deleteWithSQL(JEMHNotificationSourceAuditEntity.class, "1 = 1");
	}

	@Override
	public JEMHNotificationSourceAuditEntity[] getRecentNotificationSourceAuditEntities()
	{
		return ao.find(JEMHNotificationSourceAuditEntity.class, Query.select().limit(100));
	}

	@Override
	public JEMHNotificationSourceAuditEntity getNotificationSourceAuditEntityById(long id)
	{
		JEMHNotificationSourceAuditEntity matchingEntity = null;

		JEMHNotificationSourceAuditEntity[] results = ao.find(JEMHNotificationSourceAuditEntity.class
				, Query.select().where("ID = ?", Long.valueOf(id)));

		if(results.length > 0) {
			matchingEntity = results[0];
		}

		return matchingEntity;
	}

	@Override
	public void delete(JEMHNotificationSourceAuditEntity entity) {
		if(entity != null) {
			ao.delete(new RawEntity[]{entity});
		}
	}

	@Override
	public JEMHNotificationRecipientEntity createNotificationRecipientEntity()
	{
		JEMHNotificationRecipientEntity entity = ao.create(JEMHNotificationRecipientEntity.class);
		entity.setCreated(new Timestamp(System.currentTimeMillis()));
		entity.save();

		return entity;
	}

	@Override
	public JEMHNotificationRecipientEntity createNotificationRecipientEntity(
			JEMHNotificationSourceAuditEntity notificationSourceAuditEntity,
			String recipient,
			String recipientUserKey,
			String transportKey)
	{
		// NOTIFICATION_SOURCE_ID links the recipient to its source row, which the cascading
		// deletes follow.
		DBParam[] dbParams = new DBParam[] {
				new DBParam("RECIPIENT", recipient),
				new DBParam("RECIPIENT_USER_KEY", recipientUserKey),
				new DBParam("NOTIFICATION_SOURCE_ID",
						notificationSourceAuditEntity.getID()),
				new DBParam("TRANSPORT_KEY", transportKey),
				new DBParam("CREATED", new Timestamp(System.currentTimeMillis()))
		};

		return ao.create(JEMHNotificationRecipientEntity.class, dbParams);
	}

	@Override
	public void delete(final JEMHNotificationRecipientEntity entity) {
		if(entity != null) {
			ao.delete(new RawEntity[]{entity});
		}
	}

	@Override
	public int deleteNotificationSourceAuditEventsOlderThan(Timestamp timestamp)
	{
		int deleted = 0;
		if(timestamp != null) {

			//delete child data first:
			deleteNotificationRecipientEntitiesOlderThan(timestamp);

			//now delete parents:
			deleted = ao.deleteWithSQL(JEMHNotificationSourceAuditEntity.class
					, "CREATED < ?", timestamp);
		}

		return deleted;
	}

	@Override
	public JEMHNotificationSourceAuditEntity[] getNotificationSourceAuditEntitiesForIssueId(long issueId)
	{
		final Query query = Query.select().where("ISSUE_ID = ?", issueId);

		return ao.find(JEMHNotificationSourceAuditEntity.class, query);
	}

	@Override
	public void deleteNotificationSourceAuditEntitiesByIssueId(long issueId)
	{
		JEMHNotificationSourceAuditEntity[] entitiesForIssue = getNotificationSourceAuditEntitiesForIssueId(issueId);

		if(entitiesForIssue != null) {

			for(JEMHNotificationSourceAuditEntity entity : entitiesForIssue) {

				//delete associated recipients:
				JEMHNotificationRecipientEntity[] recipients = entity.getNotificationRecipients();
				if(recipients != null) {
					for(JEMHNotificationRecipientEntity recipientEntity : recipients) {
						delete(recipientEntity);
					}
				}

				delete(entity);
			}
		}
	}

	private void deleteNotificationRecipientEntitiesOlderThan(Timestamp timestamp)
	{
		if(timestamp != null) {
			//also removes recipients created up to a minute after the prune marker
			Timestamp minuteLater = new Timestamp(timestamp.getTime() + 60000L);
			ao.deleteWithSQL(JEMHNotificationRecipientEntity.class, "CREATED < ?"
					, minuteLater);
		}
	}

	@Override
	public JEMHCatchAddressEntity createCatchAddressEntity() {
		return ao.create(JEMHCatchAddressEntity.class);
	}

	@Override
	public JEMHCatchAddressEntity getCatchAddressEntity(int id) {
		return ao.get(JEMHCatchAddressEntity.class, id);
	}

	@Override
	public void delete(final JEMHCatchAddressEntity entity) {
		if(entity != null) {
			ao.delete(new RawEntity[]{entity});
		}
	}

	@Override
	public int getLegacyNotificationHistoryEntityTotal() {
		// Counts the notification history table.
		return ao.count(JEMHNotificationHistoryEntity.class);
	}

	@Override
	public JEMHNotificationHistoryEntity[] getLegacyNotificationHistoryEntities(int limit) {
		// No order is given, so the rows come in the order the database returns them, at most
		// limit.
		final Query query = Query.select().limit(limit);
		return ao.find(JEMHNotificationHistoryEntity.class, query);
	}

	@Override
	public void delete(final JEMHNotificationHistoryEntity entity) {
		ao.delete(new RawEntity[]{entity});
	}

	@Override
	public JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(final JEMHProjectDomainMappingEntity rule) {

		JEMHProjectCfDefault[] customFieldDefaults;
		if(rule != null) {
			customFieldDefaults = ao.find(JEMHProjectCfDefault.class,
					Query.select().where("DOMAIN_RULE_ID = ?",
							Integer.valueOf(rule.getID()))
					);

		} else {
			customFieldDefaults = new JEMHProjectCfDefault[0];
		}

		return customFieldDefaults;
	}

	@Override
	public JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(final JEMHProjectGroupMappingEntity rule) {

		JEMHProjectCfDefault[] customFieldDefaults;
		if(rule != null) {
			customFieldDefaults = ao.find(JEMHProjectCfDefault.class,
					Query.select().where("GROUP_RULE_ID = ?",
							Integer.valueOf(rule.getID()))
					);

		} else {
			customFieldDefaults = new JEMHProjectCfDefault[0];
		}

		return customFieldDefaults;
	}

	@Override
	public JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(final JEMHProjectScriptMappingEntity rule) {

		JEMHProjectCfDefault[] customFieldDefaults;
		if(rule != null) {
			customFieldDefaults = ao.find(JEMHProjectCfDefault.class,
					Query.select().where("SCRIPT_RULE_ID = ?",
							Integer.valueOf(rule.getID()))
					);

		} else {
			customFieldDefaults = new JEMHProjectCfDefault[0];
		}

		return customFieldDefaults;
	}

	@Override
	public JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(final JEMHProjectKeywordMappingEntity rule) {

		JEMHProjectCfDefault[] customFieldDefaults;
		if(rule != null) {
			customFieldDefaults = ao.find(JEMHProjectCfDefault.class,
					Query.select().where("KEYWORD_RULE_ID = ?", Integer.valueOf(rule.getID()))
					);

		} else {
			customFieldDefaults = new JEMHProjectCfDefault[0];
		}

		return customFieldDefaults;
	}

	@Override
	public JEMHProfileAuditEntity createProfileAuditingEntity(int profileId, IJEMHDataTypes.ProfileAuditEventType type,
			String beforeXml, String afterXml) {

		JEMHProfileAuditEntity entity = ao.create(JEMHProfileAuditEntity.class, new DBParam(
				"PROFILE_ID", profileId));
		entity.setEventType(type.name());
		entity.setProfileXmlBeforeUpdate(beforeXml);
		entity.setProfileXmlAfterUpdate(afterXml);
		updateEntityCreationDetails(entity);

		final ApplicationUser loggedInUser = fJiraAuthenticationContext.getLoggedInUser();
		if(loggedInUser != null) {
			entity.setUpdateUserKey(loggedInUser.getKey());
		}
		return entity;
	}

	@Override
	public JEMHProfileAuditEntity[] getProfileAuditEntities() {
		return ao.find(JEMHProfileAuditEntity.class, Query.select().order("ID DESC"));
	}

	@Override
	public JEMHProfileAuditEntity getProfileAuditEntityById(int id) {
		return ao.get(JEMHProfileAuditEntity.class, id);
	}

	@Override
	public void deleteProfileAuditEntitiesOlderThan(Timestamp timestamp) {

		try {
			ao.deleteWithSQL(JEMHProfileAuditEntity.class,
				"CREATED < ?",
				timestamp);

		} catch (Exception e) {
			//retry with a quoted column name
			ao.deleteWithSQL(JEMHProfileAuditEntity.class,
				"\"CREATED\" < ?",
				timestamp);
		}
	}

	@Override
	public void deleteAllProfileAuditEntities() {
		ao.deleteWithSQL(JEMHProfileAuditEntity.class,
			"ID > ?",
			0);
	}

	@Override
	public SearchResponse<JEMHProfileAuditEntity> findProfileAuditEntities(int pageSize, int page,
			List<Integer> filteredProfiles, List<String> filteredUsers) {

	    SearchResponse<JEMHProfileAuditEntity> searchResponse = new SearchResponse<>();

		//first, get the total count:
		Query countQuery = Query.select();

		//filter by profiles:
		if(filteredProfiles != null && !filteredProfiles.isEmpty()) {
			String placeholderCommaList = filteredProfiles
					.stream()
					.map(p -> "?")
					.collect(Collectors.joining(", "));
			countQuery.where("PROFILE_ID IN" +
					" (" + placeholderCommaList + ")", filteredProfiles.toArray());
	    }

		//filter by users:
	    if(filteredUsers != null && !filteredUsers.isEmpty()) {
			String placeholderCommaList = filteredUsers
					.stream()
					.map(o -> "?")
					.collect(Collectors.joining(", "));
			andWhere(countQuery, "UPDATE_USER_KEY IN" + " (" + placeholderCommaList + ")", filteredUsers.toArray());
	    }

		int totalMatchingEntities = ao.count(JEMHProfileAuditEntity.class, countQuery);

		//now, get the requested page results:
		int offset = 0;
		if(page > 1) {
			offset = (page - 1) * pageSize;
		}

		final Query offsetQuery = countQuery.offset(offset).order("ID DESC");

		final JEMHProfileAuditEntity[] offsetEntities = ao.find(JEMHProfileAuditEntity.class,
				offsetQuery.limit(pageSize));

		searchResponse.setTotalResultCount(totalMatchingEntities);
		searchResponse.setResults(Arrays.asList(offsetEntities));
	    return searchResponse;
	}

	/**
	 * Appends clause with AND to an existing where clause, merging parameters in order, or sets it
	 * when the query has none. Example: "PROFILE_ID IN (?)" with [7] plus "UPDATE_USER_KEY IN (?)"
	 * with [k] gives "PROFILE_ID IN (?) AND UPDATE_USER_KEY IN (?)" with [7, k].
	 */
	private static void andWhere(Query query, String clause, Object... params) {
		if (query.getWhereClause() != null) {
			query.where(query.getWhereClause() + " AND " + clause, ArrayUtils.addAll(query.getWhereParams(), params));
		} else {
			query.where(clause, params);
		}
	}

	@Override
	public JEMHProfileAuditEntity getLastUpdateAuditEntityForProfile(int profileId) {

		JEMHProfileAuditEntity matchingEntity = null;
		final Query query = Query.select()
				.where("EVENT_TYPE = ? AND PROFILE_ID = ?", 
						IJEMHDataTypes.ProfileAuditEventType.UPDATE.name(), profileId)
				.order("CREATED DESC").limit(1);
		
		JEMHProfileAuditEntity[] profileAuditEntities = ao.find(JEMHProfileAuditEntity.class, query);
		//1 or 0 results
		if(profileAuditEntities.length > 0) {
			matchingEntity = profileAuditEntities[0];
		}
		
		return matchingEntity;
	}

	@Override
	public JEMHTemplateHistoryEntity createTemplateHistoryEntity() {
		// Inserted, stamped and saved; the caller sets the template set and version.
		JEMHTemplateHistoryEntity entity = ao.create(JEMHTemplateHistoryEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public JEMHTemplateHistoryEntity[] getVersionHistoryForTemplate(final JEMHTemplateSetEntity entity) {
		final Query query = Query.select().where("TEMPLATE_SET_ID = ?", entity.getID())
				.order("VERSION DESC");
		return ao.find(JEMHTemplateHistoryEntity.class, query);
	}

	@Override
	public JEMHTemplateHistoryEntity getTemplateHistoryEntityById(int id) {
		return ao.get(JEMHTemplateHistoryEntity.class, id);
	}

	@Override
	public SearchResponse<JEMHNotificationSourceAuditEntity> searchNotificationSourceAuditEvents(IJEMHNotificationSourceAuditingService.SearchQuery searchQuery)
	{
		SearchResponse<JEMHNotificationSourceAuditEntity> response = new SearchResponse<>();

		int totalMatchingEntities = 0;
		if(searchQuery != null) {

		    //first, get the total count:
		    Query countQuery = Query.select();

		    if(searchQuery.getFilteredProjects() != null) {

		    	//SQL does not accept an empty list in an IN clause:
		        List<String> asList = Arrays.asList(searchQuery.getFilteredProjects());
				if(!asList.isEmpty()) {
					String placeholderCommaList = asList
							.stream()
							.map(p -> "?")
							.collect(Collectors.joining(", "));
					Object[] matchValuesArray = Iterables.toArray(asList, Object.class);
					countQuery.where("PROJECT_KEY IN" +
							" (" + placeholderCommaList + ")", matchValuesArray);
				}
		    }

		    //filter by issue key:
		    if(searchQuery.getIssueKey() != null) {
		    	andWhere(countQuery, "ISSUE_KEY = ?", searchQuery.getIssueKey());
		    }

		    totalMatchingEntities = ao.count(JEMHNotificationSourceAuditEntity.class, countQuery);

		    //now, get the requested page results:
		    int offset = 0;
		    if(searchQuery.getPage() > 1) {
			offset = (searchQuery.getPage() - 1) * searchQuery.getPageSize();
		    }

		    final Query offsetQuery = countQuery.offset(offset).order("CREATED DESC");

		    final JEMHNotificationSourceAuditEntity[] offsetEntities = ao.find(JEMHNotificationSourceAuditEntity.class,
		    		offsetQuery.limit(searchQuery.getPageSize()));

		    response.setTotalResultCount(totalMatchingEntities);
		    response.setResults(Arrays.asList(offsetEntities));
		}

		return response;
	}

	@Override
	public int getTotalNotificationSourceAuditEvents()
	{
		return ao.count(JEMHNotificationSourceAuditEntity.class);
	}

    @Override
    public JEMHTemplateSetProjectLink createTemplateSetProjectLinkEntity(
            JEMHTemplateSetEntity templateSetEntity, String projectKey) {
        JEMHTemplateSetProjectLink entity = null;
        entity = ao.create(
                JEMHTemplateSetProjectLink.class, 
                new DBParam("PROJECT_KEY", projectKey),
                new DBParam("TYPE", templateSetEntity.getType()));
        entity.setTemplateSet(templateSetEntity);
        updateEntityCreationDetails(entity);
        return entity;
    }

    @Override
    public JEMHTemplateSetProjectLink[] getTemplateSetProjectLinksByTypeAndProjectKey(
            TemplateSetBean.TemplateSetType type, String projectKey) {
        // The type is compared by ordinal, matching how createTemplateSetEntity stores it.
        return ao.find(JEMHTemplateSetProjectLink.class,
                Query.select().where("PROJECT_KEY = ? AND TYPE = ?",
                        projectKey,
                        type.ordinal()));
    }

    @Override
    public void delete(JEMHTemplateSetProjectLink projectLink) {
        ao.delete(projectLink);
    }

    @Override
    public void deleteTemplateSetProjectLinksForProject(String projectKey) {
        ao.deleteWithSQL(
                JEMHTemplateSetProjectLink.class, 
                "PROJECT_KEY = ?", 
                projectKey);
    }

    @Override
    public JEMHTemplateSetSortOrderEntity createTemplateSortOrderConfig(
            Long projectId, String templateOrderCsv, TemplateSetBean.TemplateSetType type) {
        JEMHTemplateSetSortOrderEntity entity = ao.create(
                JEMHTemplateSetSortOrderEntity.class,
                new DBParam("PROJECT_ID", projectId), 
                new DBParam("TEMPLATE_ORDER_CSV", templateOrderCsv),
                new DBParam("TEMPLATE_TYPE", type.name()));
        updateEntityCreationDetails(entity);
        return entity;
    }

    @Override
    public JEMHTemplateSetSortOrderEntity getTemplateSetSortOrderConfigForProject(
            Long projectId, TemplateSetBean.TemplateSetType type) {
        JEMHTemplateSetSortOrderEntity match = null;
        // The first row for the project and type, or null.
        JEMHTemplateSetSortOrderEntity[] results = ao.find(
                JEMHTemplateSetSortOrderEntity.class,
                Query.select().where("PROJECT_ID = ? AND TEMPLATE_TYPE = ?",
                        projectId, type.name()));
        if (results != null && results.length > 0) {
            match = results[0];
        }

        return match;
    }

    @Override
    public void delete(JEMHTemplateSetSortOrderEntity toDelete) {
        ao.delete(toDelete);
    }

    @Override
    public JEMHTemplateSetSortOrderEntity[] getTemplateSetSortOrderConfigsForProject(
            Long projectId) {
        return ao.find(JEMHTemplateSetSortOrderEntity.class,
                Query.select().where("PROJECT_ID = ?",
                        projectId));
    }

    @Override
    public JEMHTemplateSetSortOrderEntity getGlobalTemplateSetSortOrderConfig(
            TemplateSetBean.TemplateSetType type) {
        JEMHTemplateSetSortOrderEntity match = null;
        JEMHTemplateSetSortOrderEntity[] results = ao.find(
                JEMHTemplateSetSortOrderEntity.class,
                Query.select().where("TEMPLATE_TYPE = ? AND PROJECT_ID IS NULL",
                        type.name()));
        if (results.length > 0) {
            match = results[0];
        }

        return match;
    }

    @Override
    public JEMHTemplateSetSortOrderEntity[] getGlobalTemplateSetSortOrderConfigs() {
        return ao.find(JEMHTemplateSetSortOrderEntity.class,
                Query.select().where("PROJECT_ID IS NULL"));
    }

    @Override
    public void deleteTemplateSetSortOrderConfigsForProject(Long projectId) {
        try {
            ao.deleteWithSQL(
                    JEMHTemplateSetSortOrderEntity.class,
                    "PROJECT_ID = ?", 
                    projectId);
        } catch (Exception e) {
            LOG.warn("Trying again with quoted column names");
            ao.deleteWithSQL(
                    JEMHTemplateSetSortOrderEntity.class, 
                    "\"PROJECT_ID\" = ?", 
                    projectId);
        }
    }

    @Override
    public void deleteGlobalTemplateSetSortOrderConfigs() {
        // Deletes every global sort order row in one statement.
        ao.deleteWithSQL(
                JEMHTemplateSetSortOrderEntity.class, 
                "PROJECT_ID IS NULL");
    }

    @Override
    public void delete(JEMHProjectBodyDelimiterRegexpEntity entity) {
        ao.delete(entity);
    }

    @Override
    public JEMHProjectBodyDelimiterRegexpEntity getProjectMappingBodyDelimiterRegexpById(
            Integer id) {
        return ao.get(JEMHProjectBodyDelimiterRegexpEntity.class, id);
    }

    @Override
    public JEMHProjectBodyDelimiterRegexpEntity createProjectMappingBodyDelimiterRegexp(
            String regexp, boolean useOnCreate, boolean useOnComment) {
        ApplicationUser current = fJiraStaticAccessor
                .getJiraAuthenticationContext().getLoggedInUser();
        String username = null;
        if (current != null) {
            username = current.getKey();
        }
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        return ao.create(
                JEMHProjectBodyDelimiterRegexpEntity.class, 
                new DBParam("REGEXP", regexp), 
                new DBParam("USE_ON_CREATE", useOnCreate), 
                new DBParam("USE_ON_COMMENT", useOnComment),
                new DBParam("CREATED", ts),
                new DBParam("CREATED_BY", username));
    }

    @Override
    public void delete(JEMHProjectCleanupRegexpEntity entity) {
        ao.delete(entity);
    }

    @Override
    public JEMHProjectCleanupRegexpEntity getProjectMappingCleanupRegexpById(
            Integer id) {
        return ao.get(JEMHProjectCleanupRegexpEntity.class, id);
    }

    @Override
    public JEMHProjectCleanupRegexpEntity createProjectMappingCleanupRegexp(
            String regexp, IJEMHDataTypes.CleanupType type) {
        ApplicationUser current = fJiraStaticAccessor
                .getJiraAuthenticationContext().getLoggedInUser();
        String username = null;
        if (current != null) {
            username = current.getKey();
        }
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        return ao.create(
                JEMHProjectCleanupRegexpEntity.class, 
                new DBParam("REGEXP", regexp), 
                new DBParam("CLEANUP_TYPE", type.name()),
                new DBParam("CREATED", ts),
                new DBParam("CREATED_BY", username));
    }

    @Override
	public ThemeBean createThemeBean(String themeName, String themeCss) {
        JEMHThemeEntity data = createTheme(themeName, themeCss);
        ThemeBean tb = new ThemeBean();
        tb.setId(data.getID());
        tb.setName(data.getThemeName());
        tb.setCss(data.getThemeCss());
        tb.setUsedByTemplates(data.getUsedByTemplates());
        return tb;
	}

    @Override
	public JEMHThemeEntity createTheme(String themeName, String themeCss) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
        JEMHThemeEntity data = ao.create(
				JEMHThemeEntity.class,
                new DBParam("USED_BY_TEMPLATES", null),
				new DBParam("CREATED", ts), 
				new DBParam("UPDATED", null));
		data.setThemeName(themeName);
		data.setThemeCss(themeCss);
		data.setCreated(ts);
		data.setUsedByTemplates(0);
		data.save();
		return data;
	}

	@Override
	public JEMHThemeEntity[] getAllThemes() {
		return ao.find(JEMHThemeEntity.class, Query.select().order("CREATED DESC"));
	}

	@Override
	public void deleteThemeById(int themeId) {
		JEMHThemeEntity id = ao.get(JEMHThemeEntity.class, themeId);

		if (id != null) {
			ao.delete(id);
		}
	}

    @Override
	public void deleteAllThemes() {
		JEMHThemeEntity[] entities = ao.find(JEMHThemeEntity.class);
		for (JEMHThemeEntity entity : entities) {
			if (entity.getUsedByTemplates() >= 1) {
				LOG.debug("CSS cannot be deleted, it is in use within a TemplateSet.");
			} else {
				ao.delete(entity);
			}
		}
	}

	@Override
	public JEMHThemeEntity getThemeById(int themeId) {
		return ao.get(JEMHThemeEntity.class, themeId);
    }
    
	@Override
	public JEMHThemeEntity updateThemeById(int themeId, String themeName, String themeCss) {
        JEMHThemeEntity entity = ao.get(JEMHThemeEntity.class, themeId);
        entity.setThemeName(themeName);
        entity.setThemeCss(themeCss);
        entity.setUpdated(new Timestamp(System.currentTimeMillis()));
        entity.save();
		return entity;
    }

    @Override
	public JEMHThemeEntity getCopyOfCssById(Integer toCopy, ApplicationUser loggedInUser) {
        
        JEMHThemeEntity entity = getThemeById(toCopy);
        String oldName = entity.getThemeName();
        String oldCss = entity.getThemeCss();
        java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
        JEMHThemeEntity copiedEntity = ao.create(
                JEMHThemeEntity.class,
                new DBParam("USED_BY_TEMPLATES", null),
                new DBParam("CREATED", ts), 
                new DBParam("UPDATED", null));
        copiedEntity.setThemeName("Copy of " + oldName);
        copiedEntity.setThemeCss(oldCss);
        copiedEntity.setCreated(ts);
        copiedEntity.save();

        return copiedEntity;
    }
    
    /**
     * "add" increments the theme's usage count; "remove" decrements it but not below 0, so 0 stays
     * 0. The theme is re-read by id before the change and saved after it.
     */
    private void editAttachedCss(JEMHThemeEntity theme, String operation) {

        // add increases usedbytemplates 
        if (operation.equals("add")) {
            // get id + associated entity
            int themeId = theme.getID();
            JEMHThemeEntity entity = ao.get(JEMHThemeEntity.class, themeId);
            int usedByTemplates = entity.getUsedByTemplates();
            entity.setUsedByTemplates(usedByTemplates + 1);
            entity.save();
        }

        // remove reduces usedbytemplates
        else if (operation.equals("remove")) {
            int themeId = theme.getID();
            JEMHThemeEntity entity = ao.get(JEMHThemeEntity.class, themeId);
            int usedByTemplates = entity.getUsedByTemplates();
            if (usedByTemplates >= 1) {
                entity.setUsedByTemplates(usedByTemplates - 1);
            }
            entity.save();
        }
        
    }

    @Override
	public void updateCssUsages(int oldCss) {
        JEMHThemeEntity[] allThemes = getAllThemes();

        for (JEMHThemeEntity theme : allThemes) {

            // if saved css matches the theme id, remove from usages
            if (theme.getID() == oldCss) {
                editAttachedCss(theme, "remove");
            }

        }

    }

    @Override
	public void updateCssUsages(JEMHTemplateSetEntity entity, int oldCss) {

        // retrieve themes, call to change usages
        JEMHThemeEntity[] allThemes = getAllThemes();
        for (JEMHThemeEntity theme : allThemes) {

            // if saved css matches the theme id, increase usages
            if (theme.getID() == entity.getCssStyleSource()) {
                editAttachedCss(theme, "add");
            }
            // if saved css matches the theme id, remove from usages
            if (theme.getID() == oldCss) {
                editAttachedCss(theme, "remove");
            }

        }

    }

    @Override
    public long getUserReferringEntityCount(String userKey) {
        return 0;
    }

    public void getEntsCreatedUpdatedBy(String userKey) {
        String basicEntityUserQuery = "CREATED_BY = ? OR UPDATED_BY = ?";
        ao.find(JEMHProfileEntity.class, basicEntityUserQuery, userKey, userKey);
    }

    @Override
	public boolean checkRecentMessageIDs(String messageId) {
		boolean isMatch = false;

		int entities = ao.count(JEMHAuditEventEntity.class,
				Query.select().limit(5).where("CREATED > ? AND MESSAGE_ID = ? AND EMAIL_SOURCE = ?", 
				new Timestamp(System.currentTimeMillis() - (1000 * 60 * 5)), messageId, 0));

		if (entities > 0) {
			isMatch = true;
		}

		return isMatch;
    }  

    @Override
    public void delete(JEMHUsageHistoryCurrentEntity toDelete) {
        ao.delete(toDelete);
    }

    @Override
    public void addCurrentUsage(Project project, IJEMHUsageService.MessageDirection direction, long dataVolumeBytes, long messageVolumeCount, Timestamp time) {
        LOG.debug("Creating a current usage entity to add data to");
        DBParam[] dbParams = { new DBParam(IJEMHUsageService.dbColumns.CREATED.name(), time), 
        new DBParam(IJEMHUsageService.dbColumns.PROJECT_ID.name(), project.getId()), 
        new DBParam(IJEMHUsageService.dbColumns.PROJECT_KEY.name(), project.getKey()), 
        new DBParam(direction==IJEMHUsageService.MessageDirection.INBOUND ? IJEMHUsageService.dbColumns.DATA_VOLUME_RXD.name():IJEMHUsageService.dbColumns.DATA_VOLUME_TXD.name(), dataVolumeBytes), 
        new DBParam(direction==IJEMHUsageService.MessageDirection.INBOUND ? IJEMHUsageService.dbColumns.MESSAGE_VOLUME_RXD.name():IJEMHUsageService.dbColumns.MESSAGE_VOLUME_TXD.name(), messageVolumeCount)};
        ao.create(JEMHUsageHistoryCurrentEntity.class, dbParams);
    }

    @Override
    public void addHourlyUsage(Project project, long msgVolRxd, long msgVolTxd, long dataVolRxd, long dataVolTxd, Timestamp time) {
        JEMHUsageHistoryHourlyEntity[] entities;
        try {
            entities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("PROJECT_ID = ? AND DAY_VALUE = ? AND HOUR_VALUE = ?", 
            project.getId(), time.toLocalDateTime().getDayOfYear(), time.toLocalDateTime().getHour()));
        } catch (Exception e) {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("\"PROJECT_ID\" = ? AND \"DAY_VALUE\" = ? AND \"HOUR_VALUE\" = ?", 
            project.getId(), time.toLocalDateTime().getDayOfYear(), time.toLocalDateTime().getHour()));
        }        
        if (entities != null && entities.length > 0) {
            LOG.debug("Adding additional hourly usage data for existing hourly usage entity with the project id: " + project.getId() + ", day: " + time.toLocalDateTime().getDayOfYear() + ", and hour: " + time.toLocalDateTime().getHour());
            JEMHUsageHistoryHourlyEntity hourlyEntity = entities[0];
            hourlyEntity.setMessageVolumeRxd(hourlyEntity.getMessageVolumeRxd() + msgVolRxd);
            hourlyEntity.setMessageVolumeTxd(hourlyEntity.getMessageVolumeTxd() + msgVolTxd);
            hourlyEntity.setDataVolumeRxd(hourlyEntity.getDataVolumeRxd() + dataVolRxd);
            hourlyEntity.setDataVolumeTxd(hourlyEntity.getDataVolumeTxd() + dataVolTxd);
            hourlyEntity.save();
        } else {
            LOG.debug("Creating a daily usage entity to add data to with the project id: " + project.getId() + ", day: " + time.toLocalDateTime().getDayOfYear() + ", and hour: " + time.toLocalDateTime().getHour());
            DBParam[] dbParams = { new DBParam("DAY_VALUE", time.toLocalDateTime().getDayOfYear()),
            new DBParam("HOUR_VALUE", time.toLocalDateTime().getHour()),
            new DBParam(IJEMHUsageService.dbColumns.CREATED.name(), time),
            new DBParam(IJEMHUsageService.dbColumns.UPDATED.name(), time), 
            new DBParam(IJEMHUsageService.dbColumns.PROJECT_ID.name(), project.getId()), 
            new DBParam(IJEMHUsageService.dbColumns.PROJECT_KEY.name(), project.getKey()),
            new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_RXD.name(), dataVolRxd),
            new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_TXD.name(), dataVolTxd),
            new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_RXD.name(), msgVolRxd),
            new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_TXD.name(), msgVolTxd)};
            ao.create(JEMHUsageHistoryHourlyEntity.class, dbParams);
        }
    }

    @Override
    public void addDailyUsage(Project project, long msgVolRxd, long msgVolTxd, long dataVolRxd, long dataVolTxd, Timestamp time) {
        JEMHUsageHistoryDailyEntity[] entities;
        try {
            entities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("PROJECT_ID = ? AND DAY_VALUE = ? AND MONTH_VALUE = ?", 
            project.getId(), time.toLocalDateTime().getDayOfMonth(), time.toLocalDateTime().getMonthValue()));
        } catch (Exception e) {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("\"PROJECT_ID\" = ? AND \"DAY_VALUE\" = ? AND \"MONTH_VALUE\" = ?", 
            project.getId(), time.toLocalDateTime().getDayOfMonth(), time.toLocalDateTime().getMonthValue()));
        }

        if (entities != null && entities.length > 0) {
            LOG.debug("Adding additional daily usage data for existing daily usage entity with the project id: " + project.getId() + ", day: " + time.toLocalDateTime().getDayOfMonth() + ", and month: " + time.toLocalDateTime().getMonthValue());
            JEMHUsageHistoryDailyEntity dailyEntity = entities[0];
            dailyEntity.setMessageVolumeRxd(msgVolRxd);
            dailyEntity.setMessageVolumeTxd(msgVolTxd);
            dailyEntity.setDataVolumeRxd(dataVolRxd);
            dailyEntity.setDataVolumeTxd(dataVolTxd);
            dailyEntity.save();
        } else {
            LOG.debug("Creating a daily usage entity to add data to with the project id: " + project.getId() + ", day: " + time.toLocalDateTime().getDayOfMonth() + ", and month: " + time.toLocalDateTime().getMonthValue());
            DBParam[] dbParams = { new DBParam("DAY_VALUE", time.toLocalDateTime().getDayOfMonth()),
            new DBParam("MONTH_VALUE", time.toLocalDateTime().getMonthValue()),
            new DBParam(IJEMHUsageService.dbColumns.CREATED.name(), time),
            new DBParam(IJEMHUsageService.dbColumns.UPDATED.name(), time), 
            new DBParam(IJEMHUsageService.dbColumns.PROJECT_ID.name(), project.getId()), 
            new DBParam(IJEMHUsageService.dbColumns.PROJECT_KEY.name(), project.getKey()),
            new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_RXD.name(), dataVolRxd),
            new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_TXD.name(), dataVolTxd),
            new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_RXD.name(), msgVolRxd),
            new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_TXD.name(), msgVolTxd)};
            ao.create(JEMHUsageHistoryDailyEntity.class, dbParams);
        }
    }

    @Override
    public void addMonthlyUsage(Project project, long msgVolRxd, long msgVolTxd,
            long dataVolRxd, long dataVolTxd, Timestamp time) {
        JEMHUsageHistoryMonthlyEntity[] entities;
        try
        {
            entities = ao.find(JEMHUsageHistoryMonthlyEntity.class,
                    Query.select().where("PROJECT_ID = ? AND MONTH_VALUE = ?",
                    project.getId(), time.toLocalDateTime().getMonthValue()));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryMonthlyEntity.class,
                    Query.select().where("\"PROJECT_ID\" = ? AND \"MONTH_VALUE\" = ?",
                    project.getId(), time.toLocalDateTime().getMonthValue()));
        }
        
        if (null != entities && entities.length > 0) {
            LOG.debug("Adding additional Monthly usage data for existing Monthly usage entity with " 
                    + "the project id: " + project.getId() + " and month: " + time.toLocalDateTime().getMonthValue());
            
            JEMHUsageHistoryMonthlyEntity monthlyEntity = entities[0];
            monthlyEntity.setMessageVolumeRxd(msgVolRxd);
            monthlyEntity.setMessageVolumeTxd(msgVolTxd);
            monthlyEntity.setDataVolumeRxd(dataVolRxd);
            monthlyEntity.setDataVolumeTxd(dataVolTxd);
            monthlyEntity.save();
        } else {
            LOG.debug("Creating a Monthly usage entity to add data to with " 
                    + "the project id: " + project.getId() + " and month: " + time.toLocalDateTime().getMonthValue());
            
            DBParam[] dbParams = new DBParam[] {
                new DBParam("MONTH_VALUE", time.toLocalDateTime().getMonthValue()),
                new DBParam(IJEMHUsageService.dbColumns.CREATED.name(), time),
                new DBParam(IJEMHUsageService.dbColumns.UPDATED.name(), time),
                new DBParam(IJEMHUsageService.dbColumns.PROJECT_ID.name(), project.getId()),
                new DBParam(IJEMHUsageService.dbColumns.PROJECT_KEY.name(), project.getKey()),
                new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_RXD.name(), dataVolRxd),
                new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_TXD.name(), dataVolTxd),
                new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_RXD.name(), msgVolRxd),
                new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_TXD.name(), msgVolTxd)
            };
            ao.create(JEMHUsageHistoryMonthlyEntity.class, dbParams);
        }
    }

    @Override
    public void migrateCurrentToHourly() {
        // The cached hourly summary is dropped before the hourly rows change.
        getCacheManager().deleteHourlyUsageSummary();
        int maxRowsToGet = 100;
        int recordCount = 0;
        JEMHUsageHistoryCurrentEntity[] entities;
        
        try
        {
            entities = ao.find(JEMHUsageHistoryCurrentEntity.class,
                Query.select().order("ID ASC").limit(maxRowsToGet));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryCurrentEntity.class,
                Query.select().order("\"ID\" ASC").limit(maxRowsToGet));
        }
        
        if (null != entities && entities.length > 0) {
            LOG.debug(entities.length + " current usage entities to be migrated");
            do {
                int lastId = entities[entities.length - 1].getID();
                for (JEMHUsageHistoryCurrentEntity entity : entities) {
                    // Rows with a null project key, or whose project no longer exists, are not
                    // migrated, but they are still deleted with the rest of the batch.
                    Project project = null;
                    if (entity.getProjectKey() != null) {
                        project = fProjectManager.getProjectObjByKey(entity.getProjectKey());
                        if (project != null) {
                            addHourlyUsage(project, entity.getMessageVolumeRxd(), entity.getMessageVolumeTxd(), entity.getDataVolumeRxd(),
                            entity.getDataVolumeTxd(), entity.getCreated());
                        }
                    }
                }
                
                LOG.debug("Deleting current usage that has been migrated into hourly usage "
                        + "(last id = " + lastId + ")");
                try
                {
                    LOG.info("Trying unquoted columns first");
                    // Deleting by id at or below lastId removes the whole batch, rows skipped for
                    // a missing project included, because the batch was read in ascending id
                    // order.
                    ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "ID <= ?", lastId);
                } 
                catch (Exception e)
                {
                    LOG.info("Falling back to quoted columns");
                    ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "\"ID\" <= ?", lastId);
                }
                
                recordCount += entities.length;
                if (recordCount <= maxRowsToGet * 5) {
                    entities = ao.find(JEMHUsageHistoryCurrentEntity.class,
                        Query.select().order("ID ASC").limit(maxRowsToGet));
                }
            } while (recordCount <= maxRowsToGet * 5 && null != entities && entities.length > 0);
        }
        LOG.debug("Completed processing of " + recordCount
            + " current usage entity records");
    }

    @Override
    public void migrateHourlyToDaily() {
        getCacheManager().deleteDailyUsageSummary();
        int dayOfYear = new Timestamp(System.currentTimeMillis()).toLocalDateTime().getDayOfYear();
        
        JEMHUsageHistoryHourlyEntity[] entities;
        try
        {
            entities = ao.find(JEMHUsageHistoryHourlyEntity.class, 
                "DAY_VALUE = ?", dayOfYear);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryHourlyEntity.class, 
                "\"DAY_VALUE\" = ?", dayOfYear);
        }
        
        if (null != entities && entities.length > 0) {
            LOG.debug(entities.length + " hourly usage entities to be migrated");
            HashSet<String> entityProjects = new HashSet<String>();
            for (JEMHUsageHistoryHourlyEntity hourlyEntity : entities) {
                entityProjects.add(hourlyEntity.getProjectKey());
            }

            for (String projectKey : entityProjects) {
                long totalMessagesRxd = 0;
                long totalMessagesTxd = 0;
                long totalDataRxd = 0;
                long totalDataTxd = 0;
                Timestamp hourlyCreatedTimestamp = null;
                
                for (JEMHUsageHistoryHourlyEntity hourlyEntity : entities) {

                    if (hourlyEntity.getProjectKey().equals(projectKey)) {
                        totalMessagesRxd += hourlyEntity.getMessageVolumeRxd();
                        totalMessagesTxd += hourlyEntity.getMessageVolumeTxd();
                        totalDataRxd += hourlyEntity.getDataVolumeRxd();
                        totalDataTxd += hourlyEntity.getDataVolumeTxd();
                        hourlyCreatedTimestamp = hourlyEntity.getCreated();
                    }
                }

                Project project = fProjectManager.getProjectObjByKey(projectKey);

                if (null != hourlyCreatedTimestamp) {
                    addDailyUsage(project, totalMessagesRxd, totalMessagesTxd, totalDataRxd, totalDataTxd,
                            hourlyCreatedTimestamp);
                }
            }
        }
    }

    @Override
    public void migrateDailyToMonthly() {
        getCacheManager().deleteMonthlyUsageSummary();
        int thisMonth = new Timestamp(System.currentTimeMillis()).toLocalDateTime().getMonthValue();
        
        JEMHUsageHistoryDailyEntity[] entities;
        try
        {
            entities = ao.find(JEMHUsageHistoryDailyEntity.class, 
                "MONTH_VALUE = ?", thisMonth);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryDailyEntity.class, 
                "\"MONTH_VALUE\" = ?", thisMonth);
        }
        
        if (null != entities && entities.length > 0) {
            LOG.debug(entities.length + " daily usage entities to be migrated");
            HashSet<String> entityProjects = new HashSet<String>();
            for (JEMHUsageHistoryDailyEntity hourlyEntity : entities) {
                entityProjects.add(hourlyEntity.getProjectKey());
            }

            for (String projectKey : entityProjects) {
                long totalMessagesRxd = 0;
                long totalMessagesTxd = 0;
                long totalDataRxd = 0;
                long totalDataTxd = 0;
                Timestamp dailyCreatedTimestamp = null;
                
                for (JEMHUsageHistoryDailyEntity dailyEntity : entities) {

                    if (dailyEntity.getProjectKey().equals(projectKey)) {
                        totalMessagesRxd += dailyEntity.getMessageVolumeRxd();
                        totalMessagesTxd += dailyEntity.getMessageVolumeTxd();
                        totalDataRxd += dailyEntity.getDataVolumeRxd();
                        totalDataTxd += dailyEntity.getDataVolumeTxd();
                        dailyCreatedTimestamp = dailyEntity.getCreated();
                    }
                }

                Project project = fProjectManager.getProjectObjByKey(projectKey);

                if (null != dailyCreatedTimestamp) {
                    addMonthlyUsage(project, totalMessagesRxd, totalMessagesTxd, totalDataRxd, totalDataTxd, dailyCreatedTimestamp);
                }   
            }
        }
    }

    @Override
    public JEMHClusterLockEntity addUsageClusterLock(Timestamp time, String nodeId) {
        JEMHClusterLockEntity result;
        try
        {
            result = ao.create(JEMHClusterLockEntity.class, 
                new DBParam("LOCK_TYPE", UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name()),
                new DBParam("UPDATED", time),
                new DBParam("STATUS", UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name()),
                new DBParam("ACTIVE_NODE_ID", nodeId));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            result = ao.create(JEMHClusterLockEntity.class, 
                new DBParam("\"LOCK_TYPE\"", UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name()),
                new DBParam("\"UPDATED\"", time),
                new DBParam("\"STATUS\"", UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name()),
                new DBParam("\"ACTIVE_NODE_ID\"", nodeId));
        }
        return result;
    }

    @Override
    public List<JEMHClusterLockEntity> getUsageClusterLocks() {
        List<JEMHClusterLockEntity> result;
        try
        {
            result = Arrays.asList(ao.find(JEMHClusterLockEntity.class,
                    Query.select().order("ID ASC")));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            result = Arrays.asList(ao.find(JEMHClusterLockEntity.class,
                Query.select().order("\"ID\" ASC")));
        }
        return result;
    }

    @Override
    public void delete(JEMHClusterLockEntity toDelete) {
        ao.delete(toDelete);
    }
    
    @Override
    public void deleteInactiveUsageClusterLocks() {

        int thirtyMinsInMillis = 30 * 60 * 1000;
        Timestamp thirtyMinsAgo = new Timestamp(System.currentTimeMillis() - thirtyMinsInMillis);
        List<JEMHClusterLockEntity> standbyUsageLocks = new ArrayList<>();

        try
        {
            standbyUsageLocks = Arrays.asList(
                ao.find(JEMHClusterLockEntity.class, 
                    Query.select().where("LOCK_TYPE = ? AND UPDATED < ?",
                    UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name(), thirtyMinsAgo)
            ));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            standbyUsageLocks = Arrays.asList(
                ao.find(JEMHClusterLockEntity.class, 
                    "\"LOCK_TYPE\" = ? AND \"UPDATED\" < ?",
                    UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name(), thirtyMinsAgo)
            );
        }
        
        if (!standbyUsageLocks.isEmpty()) {
            for (JEMHClusterLockEntity lock : standbyUsageLocks) {
                ao.delete(lock);
            }
        }
    }

    @Override
    public JEMHClusterLockEntity[] getAllRunningUsageClusterLocks() {
        try
        {
            return ao.find(JEMHClusterLockEntity.class, 
                Query.select().where("LOCK_TYPE = ? AND STATUS = ?",
                UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name(), UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name()
            ));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            return ao.find(JEMHClusterLockEntity.class, 
                Query.select().where("\"LOCK_TYPE\" = ? AND \"STATUS\" = ?",
                UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name(), UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name()
            ));
        }
    }

    @Override
    public List<JEMHUsageHistoryCurrentEntity> getAllCurrentUsage() {
        // Every raw usage row, wrapped as a list.
        return Arrays.asList(ao.find(JEMHUsageHistoryCurrentEntity.class));
    }
    
    @Override
    public List<JEMHUsageHistoryHourlyEntity> getAllHourlyUsage() {
        return Arrays.asList(ao.find(JEMHUsageHistoryHourlyEntity.class));
    }
    
    @Override
    public List<JEMHUsageHistoryDailyEntity> getAllDailyUsage() {
        return Arrays.asList(ao.find(JEMHUsageHistoryDailyEntity.class));
    }
    
    @Override
    public List<JEMHUsageHistoryMonthlyEntity> getAllMonthlyUsage() {
        return Arrays.asList(ao.find(JEMHUsageHistoryMonthlyEntity.class));
    }

    @Override
    public void delete(JEMHUsageHistoryHourlyEntity toDelete) {
        ao.delete(toDelete);
    }
    
    @Override
    public void deleteAllUsage() {
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "1 = 1");
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "1 = 1");
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "1 = 1");
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "1 = 1");
            ao.deleteWithSQL(JEMHClusterLockEntity.class, "1 = 1");
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "\"1 = 1\"");
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "\"1 = 1\"");
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "\"1 = 1\"");
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "\"1 = 1\"");
            ao.deleteWithSQL(JEMHClusterLockEntity.class, "\"1 = 1\"");
        }
        
        // Clear the cache
        IJEMHCacheManager cacheManager = getCacheManager();
        cacheManager.deleteHourlyUsageSummary();
        cacheManager.deleteDailyUsageSummary();
        cacheManager.deleteMonthlyUsageSummary();
    }
    
    @Override
    public void deleteDataUsageBeforeGivenDate(Date providedDate) {
        Timestamp timestampToDeleteDataBefore = new Timestamp(providedDate.getTime());
        
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "CREATED < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "CREATED < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "CREATED < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "CREATED < ?", timestampToDeleteDataBefore);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "\"CREATED\" < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "\"CREATED\" < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "\"CREATED\" < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "\"CREATED\" < ?", timestampToDeleteDataBefore);
        }
        
        // Clear the cache
        IJEMHCacheManager cacheManager = getCacheManager();
        cacheManager.deleteHourlyUsageSummary();
        cacheManager.deleteDailyUsageSummary();
        cacheManager.deleteMonthlyUsageSummary();
    }
    
    @Override
    public void deleteUsageForProject(Project project) {
        // Not implemented: does nothing
    }
    
    @Override
    public void deleteOldHourlyUsageEntities() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0); 
        date.set(Calendar.MINUTE, 0); 
        date.set(Calendar.SECOND, 0);
        Timestamp currentTimestamp = new Timestamp(date.getTimeInMillis());
        
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "CREATED < ?", currentTimestamp);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "\"CREATED\" < ?", currentTimestamp);
        }
    }
    
    @Override
    public void deleteOldDailyUsageEntities() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.HOUR_OF_DAY, 0); 
        date.set(Calendar.MINUTE, 0); 
        date.set(Calendar.SECOND, 0);
        Timestamp currentTimestamp = new Timestamp(date.getTimeInMillis());
        
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "CREATED < ?", currentTimestamp);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "\"CREATED\" < ?", currentTimestamp);
        }
    }
    
    @Override
    public void deleteOldMonthlyUsageEntities() {
        LocalDateTime fiveMonthsAgo = new Timestamp(System.currentTimeMillis()).toLocalDateTime().minusMonths(5);
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, fiveMonthsAgo.getYear());
        date.set(Calendar.MONTH, fiveMonthsAgo.getMonthValue() - 1);
        date.set(Calendar.DAY_OF_MONTH, 1); 
        date.set(Calendar.HOUR_OF_DAY, 0); 
        date.set(Calendar.MINUTE, 0); 
        date.set(Calendar.SECOND, 0);
        Timestamp currentTimestamp = new Timestamp(date.getTimeInMillis());
        
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "CREATED < ?", currentTimestamp);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "\"CREATED\" < ?", currentTimestamp);
        }
    }

  @Override
  public boolean doEntitiesExistCreatedBeforeGivenTimestamp(java.sql.Timestamp time,
                                                            final IJEMHDataTypes.UsageEntityTypes entityType)
  {
    boolean result = false;

    switch (entityType)
    {
    case CURRENT:
    {
      JEMHUsageHistoryCurrentEntity[] currentEntities;
      try
      {
        currentEntities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().where("CREATED < ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        currentEntities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().where("\"CREATED\" < ?", time));
      }
      result = (currentEntities != null && currentEntities.length != 0);
      break;
    }
    case HOURLY:
    {
      JEMHUsageHistoryHourlyEntity[] hourlyEntities;
      try
      {
        hourlyEntities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("CREATED < ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        hourlyEntities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("\"CREATED\" < ?", time));
      }
      result = (hourlyEntities != null && hourlyEntities.length != 0);
      break;
    }
    case DAILY:
    {
      JEMHUsageHistoryDailyEntity[] dailyEntities;
      try
      {
        dailyEntities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("CREATED < ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        dailyEntities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("\"CREATED\" < ?", time));
      }
      result = (dailyEntities != null && dailyEntities.length != 0);
      break;
    }
    default:
    {
      JEMHUsageHistoryMonthlyEntity[] monthlyEntities;
      try
      {
        monthlyEntities = ao.find(JEMHUsageHistoryMonthlyEntity.class, Query.select().where("CREATED < ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        monthlyEntities = ao.find(JEMHUsageHistoryMonthlyEntity.class, Query.select().where("\"CREATED\" < ?", time));
      }
      result = (monthlyEntities != null && monthlyEntities.length != 0);
      break;
    }
    }
    return result;
  }

  @Override
  public boolean doEntitiesExistCreatedAfterGivenTimestamp(java.sql.Timestamp time,
                                                           final IJEMHDataTypes.UsageEntityTypes entityType)
  {
    boolean result = false;

    switch (entityType)
    {
    case CURRENT:
    {
      JEMHUsageHistoryCurrentEntity[] currentEntities;
      try
      {
        currentEntities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().where("CREATED > ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        currentEntities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().where("\"CREATED\" > ?", time));
      }
      result = (currentEntities != null && currentEntities.length != 0);
      break;
    }
    case HOURLY:
    {
      JEMHUsageHistoryHourlyEntity[] hourlyEntities;
      try
      {
        hourlyEntities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("CREATED > ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        hourlyEntities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("\"CREATED\" > ?", time));
      }
      result = (hourlyEntities != null && hourlyEntities.length != 0);
      break;
    }
    case DAILY:
    {
      JEMHUsageHistoryDailyEntity[] dailyEntities;
      try
      {
        dailyEntities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("CREATED > ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        dailyEntities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("\"CREATED\" > ?", time));
      }
      result = (dailyEntities != null && dailyEntities.length != 0);
      break;
    }
    default:
    {
      JEMHUsageHistoryMonthlyEntity[] monthlyEntities;
      try
      {
        monthlyEntities = ao.find(JEMHUsageHistoryMonthlyEntity.class, Query.select().where("CREATED > ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        monthlyEntities = ao.find(JEMHUsageHistoryMonthlyEntity.class, Query.select().where("\"CREATED\" > ?", time));
      }
      result = (monthlyEntities != null && monthlyEntities.length != 0);
      break;
    }
    }
    return result;
  }

  @Override
  public boolean isAttachmentTagged(Long attId, final JEMHAttachmentTagType tagType)
  {
    JEMHAttachmentTagEntity tag = getAttachmentTag(attId.longValue());
    return isAttachmentTagged(tag, tagType);
  }

  /**
   * True only when a tag exists and its flag for the requested type is set; a tag carrying only
   * other types gives false.
   */
  private boolean isAttachmentTagged(JEMHAttachmentTagEntity tag, final JEMHAttachmentTagType tagType)
  {
    boolean tagged = false;
    if (tag != null)
    {
      if (tagType == JEMHAttachmentTagType.EVENT && tag.isSentByEvent())
      {
        tagged = true;
      }
      else if (tagType == JEMHAttachmentTagType.POST_FUNCTION && tag.isSentByPostfunction())
      {
        tagged = true;
      }
      else if (tagType == JEMHAttachmentTagType.ADHOC && tag.isSentByAdHoc())
      {
        tagged = true;
      }
    }
    return tagged;
  }

  @Override
  public boolean isAttachmentTagged(Attachment att, final JEMHAttachmentTagType tagType)
  {
    JEMHAttachmentTagEntity tag = getAttachmentTag(att);
    return isAttachmentTagged(tag, tagType);
  }

  @Override
  public JEMHAttachmentTagEntity getAttachmentTag(Attachment att)
  {
    return getAttachmentTag(att.getId().longValue());
  }

  @Override
  public JEMHAttachmentTagEntity getAttachmentTag(long attId)
  {
    JEMHAttachmentTagEntity ret = null;
    JEMHAttachmentTagEntity[] found = ao.find(JEMHAttachmentTagEntity.class, Query.select().where("ATTACHMENT_ID = ?", attId));
    if (found.length != 0)
    {
      ret = found[0];
    }
    return ret;
  }

  @Override
  public JEMHAttachmentTagEntity createAttachmentTag(Long attId, final JEMHAttachmentTagType tagType)
  {
    JEMHAttachmentTagEntity aTag = getAttachmentTag(attId.longValue());
    if (aTag == null)
    {
      DBParam dbtypeParam = null;
      if (tagType == JEMHAttachmentTagType.EVENT)
      {
        dbtypeParam = new DBParam("SENT_BY_EVENT", true);
      }
      else if (tagType == JEMHAttachmentTagType.POST_FUNCTION)
      {
        dbtypeParam = new DBParam("SENT_BY_POSTFUNCTION", true);
      }
      else if (tagType == JEMHAttachmentTagType.ADHOC)
      {
        dbtypeParam = new DBParam("SENT_BY_ADHOC", true);
      }

      aTag = ao.create(JEMHAttachmentTagEntity.class, new DBParam("ATTACHMENT_ID", attId),
          new DBParam("CREATED", new java.sql.Timestamp(System.currentTimeMillis())), dbtypeParam);
    }
    else
    {
      if (JEMHAttachmentTagType.EVENT == tagType)
      {
        LOG.debug("Updating existing tag for Attid " + attId + " : " + "Event");
        aTag.setSentByEvent(true);
      }
      else if (JEMHAttachmentTagType.POST_FUNCTION == tagType)
      {
        LOG.debug("Updating existing tag for Attid " + attId + " : " + "Postfunction");
        aTag.setSentByPostfunction(true);
      }
      else if (JEMHAttachmentTagType.ADHOC == tagType)
      {
        LOG.debug("Updating existing tag for Attid " + attId + " : " + "Adhoc");
        aTag.setSentByAdHoc(true);
      }
      aTag.save();
    }
    return aTag;
  }

  @Override
  public JEMHAttachmentTagEntity createAttachmentTag(Attachment att, final JEMHAttachmentTagType tagType)
  {
    // A null attachment gives null without touching the table.
    JEMHAttachmentTagEntity ret = null;
    if (att != null)
    {
      ret = createAttachmentTag(att.getId(), tagType);
    }
    return ret;
  }

  @Override
  public void deleteOldAttachmentTags()
  {
    // Clear out attachment tags older than an hour
    java.sql.Timestamp anHourAgo = new java.sql.Timestamp(System.currentTimeMillis() - 3600000L);
    Integer deleted = null;

    try
    {
      deleted = ao.deleteWithSQL(JEMHAttachmentTagEntity.class, "CREATED < ?", anHourAgo);
    } catch (Exception e)
    {
      LOG.info("Falling back to quoted columns");
      deleted = ao.deleteWithSQL(JEMHAttachmentTagEntity.class, "\"CREATED\" < ?", anHourAgo);
    }

    if (deleted != null && deleted.intValue() > 0)
    {
      LOG.info("Cleared " + deleted.intValue() + " old tags (older than " + anHourAgo.toString() + ")");
    }
  }

  @Override
  public void createAttachmentTagsFor(IssueEvent issueEvent, final JEMHAttachmentTagType tagType)
  {
    long eventEpoch = issueEvent.getTime().getTime();
    Collection<Attachment> attachments = issueEvent.getIssue().getAttachments();
    if (attachments != null)
    {
      LOG.debug("Tagging any attachments added prior to now (" + issueEvent.getTime().toGMTString()
          + ") to prevent sending later");
      Iterator<Attachment> iterator = attachments.iterator();
      while (iterator.hasNext())
      {
        Attachment attachment = iterator.next();
        // Example: with the event at t, an attachment created at t − 30 minutes is tagged and one
        // created at t − 2 hours is not.
        if (attachment.getCreated().getTime() > eventEpoch - 3600000L)
        {
          JEMHAttachmentTagEntity tag = getAttachmentTag(attachment);
          if (tag == null)
          {
            createAttachmentTag(attachment, tagType);
          }
          else
          {
            if (JEMHAttachmentTagType.EVENT == tagType && !tag.isSentByEvent())
            {
              tag.setSentByEvent(true);
              tag.save();
            }
            else if (JEMHAttachmentTagType.POST_FUNCTION == tagType && !tag.isSentByPostfunction())
            {
              tag.setSentByPostfunction(true);
              tag.save();
            }
            else if (JEMHAttachmentTagType.ADHOC == tagType && !tag.isSentByAdHoc())
            {
              tag.setSentByAdHoc(true);
              tag.save();
            }
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateLimit(String key, String limit)
  {
    JEMHLimitEntity entity = getLimitByKey(key);
    if (entity == null)
    {
      String msg = "The provided limit with key [" + key + "] could not be found";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }

    if (!entity.getLimit().equals(limit))
    {
      entity.setLimit(limit);
      updateEntityUpdateDetails(entity);
      getCacheManager().refreshCachedLimit("limit_changed_timestamp", "" + getLatestLimitChange());
      getCacheManager().refreshCachedLimit(key, limit);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateLimits(Properties limits)
  {
    for (Map.Entry<Object, Object> entry : limits.entrySet())
    {
      String key = String.valueOf(entry.getKey());
      String limit = String.valueOf(entry.getValue());
      updateLimit(key, limit);
    }
  }

  @Override
  public List<JEMHLimitEntity> getAllLimits()
  {
    // Every limit row, wrapped as a list.
    return Arrays.asList(ao.find(JEMHLimitEntity.class));
  }

  @Override
  public JEMHLimitEntity getLimitByKey(String limitKey)
  {
    JEMHLimitEntity limit = null;
    try
    {
      Query query = Query.select().where("LIMIT_KEY = ?", limitKey);
      JEMHLimitEntity[] limits = ao.find(JEMHLimitEntity.class, query);
      if (limits == null || (limits != null && limits.length == 0))
      {
        // Check for limits
        // If there are none then setup the default..
        JEMHLimitEntity[] allLimits = ao.find(JEMHLimitEntity.class);
        LOG.info("No Limit found for: " + limitKey + ", there are: " + allLimits.length + " defined");
        Properties cachedDefaultLimits = getCacheManager().getCachedDefaultLimits();
        if (allLimits.length == 0)
        {
          createLimits(cachedDefaultLimits);
          limits = ao.find(JEMHLimitEntity.class, query);
          LOG.info("Created " + limits.length + " default limit entities");
        }
        else
        {
          // Some limits exist but not this key. Cached defaults whose keys are missing are
          // created, yet the query is not repeated, so this call still returns null.
          HashSet<String> existingKeys = new HashSet<String>();
          for (JEMHLimitEntity existing : allLimits)
          {
            existingKeys.add(existing.getLimitKey());
          }
          for (Map.Entry<Object, Object> entry : cachedDefaultLimits.entrySet())
          {
            final String keyValue = String.valueOf(entry.getKey());
            final String limitValue = String.valueOf(entry.getValue());
            if (!existingKeys.contains(keyValue))
            {
              LOG.info("Created default limit entities");
              createLimit(keyValue, limitValue);
            }
          }
        }
      }
      if (limits != null && (limits.length > 0))
      {
        limit = limits[0];
      }
    } catch (Exception e)
    {
      LOG.error(e);
    }

    return limit;
  }

  @Override
  public void createLimits(Properties limits)
  {
    if (limits != null && !limits.isEmpty())
    {
      LOG.debug("Creating " + limits.size() + " default limits");
      try
      {
        for (Object limitKey : limits.keySet())
        {
          String valStr = (String) limits.get(limitKey);
          createLimit((String) limitKey, valStr);
        }
      } catch (Exception e)
      {
        LOG.error("Failed to create default limit entities: " + e.getLocalizedMessage(), e);
      }
    }
  }

  @Override
  public JEMHLimitEntity createLimit(String key, String limit)
  {
    JEMHLimitEntity entity = ao.create(JEMHLimitEntity.class);
    entity.setLimitKey(key);
    entity.setLimit(limit);
    updateEntityCreationDetails(entity);
    getCacheManager().refreshCachedLimit("limit_changed_timestamp", "" + getLatestLimitChange());
    getCacheManager().refreshCachedLimit(key, limit);
    return entity;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLatestLimitChange()
  {
    long result = 0L;
    Query query = Query.select().where("CREATED IS NOT NULL AND LIMIT_KEY LIKE 'cache.%'").order("UPDATED DESC").offset(0).limit(1);

    JEMHLimitEntity[] newestResult = ao.find(JEMHLimitEntity.class, query);
    if (newestResult.length > 0)
    {
      result = newestResult[0].getUpdated().getTime();
    }

    return result;
  }

  @Override
  public void putNodeStarted(String limitKey, String limit)
  {
    if (StringUtils.isNotEmpty(limit))
    {
      JEMHLimitEntity e = getLimitByKey(limitKey);
      ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
      if (e == null)
      {
        e = ao.create(JEMHLimitEntity.class);
        e.setLimitKey(limitKey);
        e.setLimit(limit);
      }
      else
      {
        e.setLimit(limit);
      }
      if (user != null)
      {
        e.setCreatedBy(user.getKey());
        e.setUpdatedBy(user.getKey());
      }
      else
      {
        e.setCreatedBy("SYSTEM");
        e.setUpdatedBy("SYSTEM");
      }
      e.save();
    }
  }

  @Override
  public void delete(JEMHLimitEntity limit)
  {
    // Deletes only this limit row; the cached value is not refreshed here.
    ao.delete(limit);
  }

}
