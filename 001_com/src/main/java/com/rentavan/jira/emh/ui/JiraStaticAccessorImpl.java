/*
 * Looks up Jira and plugin services once, when Spring builds this component, keeps each in a
 * field, and hands them out through plain getters that implement JiraStaticAccessor. Every service
 * but one is fetched statically through ComponentAccessor; the outbound whitelist is the only one
 * passed in by the container. Two values are built on first request and then reused: the
 * JiraDataAccessor, which receives this accessor and three of its stored services, and the
 * database type, which is derived from the name reported by SystemInfoUtils. The email template
 * directory is computed once, at the end of the constructor, from the Jira home data directory.
 */
package com.rentavan.jira.emh.ui;

import com.atlassian.cache.CacheManager;
import com.atlassian.jira.JiraApplicationContext;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.board.BoardWorkflowService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.security.ProjectIssueSecuritySchemeHelper;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.mail.settings.MailSettings;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.template.TemplateManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;

import java.io.File;

import org.osgi.framework.BundleContext;
import org.springframework.stereotype.Component;

/**
 * Singleton Implementation of JiraStaticAccessor
 */
@Component
public class JiraStaticAccessorImpl implements JiraStaticAccessor {
	/**
	 * Result of getDatabaseType: the lowercased database name is matched by prefix against three
	 * known products, and OTHER covers any name that matches none of them.
	 */
	public static enum DatabaseType {
		ORACLE, MYSQL, MICROSOFT_SQL, OTHER
	};

	/**
	 * Relative path of the email templates, wrapped in the platform separator on both sides, for
	 * example "/templates/email/" on Unix; the constructor resolves it beneath the Jira home data
	 * directory.
	 */
	private static final String EMAIL_TEMPLATE_PATH = File.separatorChar + "templates" +
			File.separatorChar + "email" + File.separatorChar;

	private ProjectManager fProjectManager;
	private UserManager fUserManager;
	private CustomFieldManager fCustomFieldManager;
	private JiraAuthenticationContext fJiraAuthenticationContext;
	private PermissionManager fPermissionManager;
	private AvatarService fAvatarService;
	private IssueManager fIssueManager;
	private IssueTypeManager fIssueTypeManager;
	private ConstantsManager fConstantsManager;
	private IssueLinkTypeManager fIssueLinkTypeManager;
	private ProjectRoleManager fProjectRoleManager;
	private UserUtil fUserUtil;
	private WorkflowManager fWorkflowManager;
	private XsrfTokenGenerator fXsrfTokenGenerator;
	private ApplicationProperties fApplicationProperties;
	private TimeTrackingConfiguration fTimeTrackingConfig;
	/**
	 * Fully qualified because its simple name clashes with the SAL ApplicationProperties type
	 * imported for fApplicationProperties.
	 */
	private com.atlassian.jira.config.properties.ApplicationProperties fJiraApplicationProperties;
	private JiraDurationUtils fJiraDurationUtils;
	private JiraLicenseService fJiraLicenseService;
	private TemplateManager fTemplateManager;
	private JiraHome fJiraHome;
	/**
	 * Stays null until the first getJiraDataAccessor call builds it.
	 */
	private JiraDataAccessor fJiraDataAccessor;
	private IssueService fIssueService;
	private IssueUpdater fIssueUpdater;
	private ProjectIssueSecuritySchemeHelper fProjectIssueSecuritySchemeHelper;
	private IssueSecurityLevelManager fIssueSecurityLevelManager;
	private IssueSecuritySchemeManager fIssueSecuritySchemeManager;
	private MessageUserProcessor fMessageUserProcessor;
	private PluginAccessor fPluginAccessor;
	private UserPreferencesManager fUserPreferencesManager;
	private IssueFactory fIssueFactory;
	private JiraApplicationContext fJac;
	private MailSettings fMailSettings;
	private AttachmentManager fAttachmentManager;
	private NotificationSchemeManager fNotificationSchemeManager;
	private TrustedRequestFactory fRequestFactory;
	private BundleContext fBundleContext;
	private ClusterManager fClusterManager;
	private PrioritySchemeManager fPrioritySchemeManager;
	private CacheManager fJiraCacheManager;
	private PluginLicenseManager fPluginLicenseManager;
	/**
	 * Null means not yet computed; getDatabaseType fills it on first call and returns the stored
	 * value afterwards.
	 */
	private DatabaseType fDatabaseType = null;
	private BoardWorkflowService fBoardWorkflowService;
	/**
	 * The only service supplied through the constructor rather than looked up, and kept for
	 * handing to the JiraDataAccessor.
	 */
	private OutboundWhitelist fOutboundWhiteList;
	private WorkflowSchemeManager fWorkflowSchemeManager;
	private StatusManager fStatusManager;

	// Cached files
	private File fJiraHomeTemplateDir;
	private GroupManager fGroupManager;

	public JiraStaticAccessorImpl(@ComponentImport OutboundWhitelist outboundWhitelist) {
		// Look up the components through ComponentAccessor
		fIssueService = ComponentAccessor.getIssueService();
		fIssueUpdater = ComponentAccessor.getComponent(IssueUpdater.class);
		// SAL's ApplicationProperties is fetched as an OSGi component, while Jira's own
		// ApplicationProperties is obtained separately further down and exposed through a
		// different getter.
		fApplicationProperties = ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class);
		fPermissionManager = ComponentAccessor.getPermissionManager();
		fProjectManager = ComponentAccessor.getProjectManager();
		fTimeTrackingConfig = ComponentAccessor.getComponent(TimeTrackingConfiguration.class);
		fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
		fUserManager = ComponentAccessor.getUserManager();
		fJiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		fAvatarService = ComponentAccessor.getAvatarService();
		fIssueManager = ComponentAccessor.getIssueManager();
		fIssueTypeManager = ComponentAccessor.getComponent(IssueTypeManager.class);
		fConstantsManager = ComponentAccessor.getConstantsManager();
		fIssueLinkTypeManager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
		fProjectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
		fUserUtil = ComponentAccessor.getUserUtil();
		fWorkflowManager = ComponentAccessor.getWorkflowManager();
		fXsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
		// Jira's own properties, returned by getJiraApplicationProperties, as opposed to the SAL
		// properties returned by getSalApplicationProperties.
		fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
		fJiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
		fJiraLicenseService = ComponentAccessor.getComponent(JiraLicenseService.class);
		fTemplateManager = ComponentAccessor.getComponent(TemplateManager.class);
		// Must be assigned before the template directory is computed at the end of the
		// constructor, which calls getDataDirectory on it.
		fJiraHome = ComponentAccessor.getComponent(JiraHome.class);
		fProjectIssueSecuritySchemeHelper = ComponentAccessor.getComponent(ProjectIssueSecuritySchemeHelper.class);
		fIssueSecurityLevelManager = ComponentAccessor.getComponent(IssueSecurityLevelManager.class);
		fIssueSecuritySchemeManager = ComponentAccessor.getComponent(IssueSecuritySchemeManager.class);
		fMessageUserProcessor = ComponentAccessor.getComponent(MessageUserProcessor.class);
		fPluginAccessor = ComponentAccessor.getPluginAccessor();
		fUserPreferencesManager = ComponentAccessor.getUserPreferencesManager();
		fIssueFactory = ComponentAccessor.getIssueFactory();
		fJac = ComponentAccessor.getComponent(JiraApplicationContext.class);
		fMailSettings = ComponentAccessor.getComponent(MailSettings.class);
		fAttachmentManager = ComponentAccessor.getAttachmentManager();
		fNotificationSchemeManager = ComponentAccessor.getNotificationSchemeManager();
		// This lookup and the next two go through the OSGi service registry instead of the plain
		// component lookup used for most other fields.
		fRequestFactory = ComponentAccessor.getOSGiComponentInstanceOfType(TrustedRequestFactory.class);
		fBundleContext = ComponentAccessor.getOSGiComponentInstanceOfType(BundleContext.class);
		fClusterManager = ComponentAccessor.getOSGiComponentInstanceOfType(ClusterManager.class);
		fPrioritySchemeManager = ComponentAccessor.getComponent(PrioritySchemeManager.class);
		fJiraCacheManager = ComponentAccessor.getComponent(CacheManager.class);
		fPluginLicenseManager = ComponentAccessor.getComponent(PluginLicenseManager.class);
		fBoardWorkflowService = ComponentAccessor.getComponent(BoardWorkflowService.class);
		// Stored as given; getJiraDataAccessor later passes this same instance on.
		fOutboundWhiteList = outboundWhitelist;
		fWorkflowSchemeManager = ComponentAccessor.getWorkflowSchemeManager();
		fStatusManager = ComponentAccessor.getComponent(StatusManager.class);
		fGroupManager = ComponentAccessor.getComponent(GroupManager.class);

		// Compute the jira home template dir
		fJiraHomeTemplateDir = new File(fJiraHome.getDataDirectory(),
				EMAIL_TEMPLATE_PATH);
	}

	/**
	 * Returns the bundle context fetched from the OSGi registry in the constructor.
	 */
	public BundleContext getBundleContext() {
		return fBundleContext;
	}

	public IssueService getIssueService() {
		return fIssueService;
	}

	public IssueUpdater getIssueUpdater() {
		return fIssueUpdater;
	}

	/**
	 * Builds the JiraDataAccessor on first call, passing this accessor together with the cache
	 * manager, plugin license manager and outbound whitelist gathered in the constructor; once the
	 * field is set, every later call returns that same instance.
	 */
	public JiraDataAccessor getJiraDataAccessor() {
		// Created lazily on first request
		if (fJiraDataAccessor == null)
			fJiraDataAccessor = new JiraDataAccessor(this, fJiraCacheManager,
					fPluginLicenseManager, fOutboundWhiteList);
		// After the first call this is the stored instance, not a fresh one.
		return fJiraDataAccessor;
	}

	public JiraHome getJiraHome() {
		return fJiraHome;
	}

	/**
	 * Returns the directory fixed at construction time; it is not re-derived from the Jira home on
	 * each call.
	 */
	public File getJiraHomeTemplateDir() {
		return fJiraHomeTemplateDir;
	}

	public TemplateManager getTemplateManager() {
		return fTemplateManager;
	}

	public ConstantsManager getConstantsManager() {
		return fConstantsManager;
	}

	public IssueTypeManager getIssueTypeManager() {
		return fIssueTypeManager;
	}

	public IssueManager getIssueManager() {
		return fIssueManager;
	}

	/**
	 * Jira's own application properties, distinct from the SAL properties below.
	 */
	public com.atlassian.jira.config.properties.ApplicationProperties getJiraApplicationProperties() {
		return fJiraApplicationProperties;
	}

	/**
	 * SAL application properties obtained as an OSGi component in the constructor.
	 */
	public ApplicationProperties getSalApplicationProperties() {
		return fApplicationProperties;
	}

	public AvatarService getAvatarService() {
		return fAvatarService;
	}

	public ProjectManager getProjectManager() {
		return fProjectManager;
	}

	public UserManager getUserManager() {
		return fUserManager;
	}

	public CustomFieldManager getCustomFieldManager() {
		return fCustomFieldManager;
	}

	public JiraAuthenticationContext getJiraAuthenticationContext() {
		return fJiraAuthenticationContext;
	}

	public PermissionManager getPermissionManager() {
		return fPermissionManager;
	}

	public IssueLinkTypeManager getIssueLinkTypeManager() {
		return fIssueLinkTypeManager;
	}

	public ProjectRoleManager getProjectRoleManager() {
		return fProjectRoleManager;
	}

	public UserUtil getUserUtil() {
		return fUserUtil;
	}

	public WorkflowManager getWorkflowManager() {
		return fWorkflowManager;
	}

	public XsrfTokenGenerator getXsrfTokenGenerator() {
		return fXsrfTokenGenerator;
	}

	public TimeTrackingConfiguration getTimeTrackingConfiguration() {
		return fTimeTrackingConfig;
	}

	public JiraDurationUtils getJiraDurationUtils() {
		return fJiraDurationUtils;
	}

	public JiraLicenseService getJiraLicenseService() {
		return fJiraLicenseService;
	}

	public ProjectIssueSecuritySchemeHelper getProjectIssueSecuritySchemeHelper() {
		return fProjectIssueSecuritySchemeHelper;
	}

	public IssueSecurityLevelManager getIssueSecurityLevelManager() {
		return fIssueSecurityLevelManager;
	}

	public IssueSecuritySchemeManager getIssueSecuritySchemeManager() {
		return fIssueSecuritySchemeManager;
	}

	public MessageUserProcessor getMessageUserProcessor() {
		return fMessageUserProcessor;
	}

	public PluginAccessor getPluginAccessor() {
		return fPluginAccessor;
	}

	public UserPreferencesManager getUserPreferencesManager() {
		return fUserPreferencesManager;
	}

	public IssueFactory getIssueFactory() {
		return fIssueFactory;
	}

	public JiraApplicationContext getJiraApplicationContext() {
		return fJac;
	}

	public MailSettings getMailSettings() {
		return fMailSettings;
	}

	public AttachmentManager getAttachmentManager() {
		return fAttachmentManager;
	}

	public NotificationSchemeManager getNotificationSchemeManager() {
		return fNotificationSchemeManager;
	}

	/**
	 * Trusted request factory obtained through the OSGi registry in the constructor.
	 */
	public TrustedRequestFactory getRequestFactory() {
		return fRequestFactory;
	}

	/**
	 * Cluster manager obtained through the OSGi registry in the constructor.
	 */
	public ClusterManager getClusterManager() {
		return fClusterManager;
	}

	public PrioritySchemeManager getPrioritySchemeManager() {
		return fPrioritySchemeManager;
	}

	/**
	 * Classifies the configured database on first call and caches the result in fDatabaseType, so
	 * SystemInfoUtils is consulted only while the field is still null.
	 */
	public DatabaseType getDatabaseType() {
		if (fDatabaseType == null) {
			// Looked up on demand here rather than stored in a field, since it is needed only
			// until the type has been cached.
			SystemInfoUtils si = ComponentAccessor
					.getComponent(SystemInfoUtils.class);
			// Lowercasing makes the prefix checks below case-insensitive, so a reported name of
			// "MSSQL" becomes "mssql" and matches the third branch.
			String dbType = si.getDatabaseType().toLowerCase();
			// Tested in order, first match wins, and only the start of the name counts:
			// "oracle..." gives ORACLE, "mysql..." gives MYSQL, "mssql..." gives MICROSOFT_SQL,
			// and a name such as "postgres" falls through to OTHER.
			if (dbType.startsWith("oracle"))
				fDatabaseType = DatabaseType.ORACLE;
			else if (dbType.startsWith("mysql"))
				fDatabaseType = DatabaseType.MYSQL;
			else if (dbType.startsWith("mssql"))
				fDatabaseType = DatabaseType.MICROSOFT_SQL;
			else
				fDatabaseType = DatabaseType.OTHER;
		}
		// Non-null from here on, because every branch above assigns a value.
		return fDatabaseType;
	}

	public BoardWorkflowService getBoardWorkflowService() {
		return fBoardWorkflowService;
	}

	public WorkflowSchemeManager getWorkflowSchemeManager() {
		return fWorkflowSchemeManager;
	}

	public StatusManager getStatusManager() {
		return fStatusManager;
	}

	/**
	 * Returns the group manager looked up in the constructor.
	 */
	@Override
	public GroupManager getGroupManager() {
		return fGroupManager;
	}

}
