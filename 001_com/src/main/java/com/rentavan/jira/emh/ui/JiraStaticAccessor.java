package com.rentavan.jira.emh.ui;

import com.atlassian.jira.JiraApplicationContext;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.board.BoardWorkflowService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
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
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;

import java.io.File;

import org.osgi.framework.BundleContext;

/**
 * Used to statically access Jira managers.
 */
@SuppressWarnings("javadoc")
public interface JiraStaticAccessor {
	
	/**
	 * Getter.
	 * 
	 * @return the ConstantsManager.
	 */
	ConstantsManager getConstantsManager();
	
	/**
	 * Getter.
	 * 
	 * @return the IssueTypeManager.
	 */
	IssueTypeManager getIssueTypeManager();
	
	/**
	 * Getter.
	 * 
	 * @return the IssueManager.
	 */
	IssueManager getIssueManager();

	/**
	 * Getter.
	 * 
	 * @return the JIRA ApplicationProperties instance.
	 */
	ApplicationProperties getJiraApplicationProperties();
	
	/**
	 * Get the application properties.
	 * 
	 * @return the SAL ApplicationProperties instance.
	 */
	com.atlassian.sal.api.ApplicationProperties getSalApplicationProperties();
	
	/**
	 * Get the avatar service.
	 * 
	 * @return the AvatarService instance.
	 */
	AvatarService getAvatarService();
	
	/**
	 * Get the ProjectManager instance.
	 * 
	 * @return the ProjectManager instance.
	 */
	ProjectManager getProjectManager();
	
	/**
	 * Get the UserManager instance.
	 * 
	 * @return the UserManager instance.
	 */
	UserManager getUserManager();
	
	/**
	 * Get the CustomFieldManager instance.
	 * 
	 * @return the CustomFieldManager instance.
	 */
	CustomFieldManager getCustomFieldManager();
	
	/**
	 * Get the JiraAuthenticationContext instance.
	 * 
	 * @return the JiraAuthenticationContext instance.
	 */
	JiraAuthenticationContext getJiraAuthenticationContext();
	
	/**
	 * Get the PermissionManager instance.
	 * 
	 * @return the PermissionManager instance.
	 */
	PermissionManager getPermissionManager();
	
	/**
	 * Get the IssueLinkTypeManager instance.
	 * 
	 * @return the IssueLinkTypeManager instance.
	 */
	IssueLinkTypeManager getIssueLinkTypeManager();
	
	/**
	 * Get the ProjectRoleManager instance.
	 * 
	 * @return the ProjectRoleManager instance.
	 */
	ProjectRoleManager getProjectRoleManager();
	
	/**
	 * Get the UserUtil instance.
	 * 
	 * @return the UserUtil instance.
	 */
	UserUtil getUserUtil();
	
	/**
	 * Get the WorkflowManager instance.
	 * 
	 * @return the WorkflowManager instance.
	 */
	WorkflowManager getWorkflowManager();
	
	/**
	 * Get the XsrfTokenGenerator instance.
	 * 
	 * @return the XsrfTokenGenerator instance.
	 */
	XsrfTokenGenerator getXsrfTokenGenerator();
	
	/**
	 * Get the TimeTrackingConfiguration instance.
	 * 
	 * @return the TimeTrackingConfiguration instance.
	 */
	TimeTrackingConfiguration getTimeTrackingConfiguration();
	
	/**
	 * Get the JiraDurationUtils instance.
	 * 
	 * @return the JiraDurationUtils instance.
	 */
	JiraDurationUtils getJiraDurationUtils();
	
	/**
	 * Get the JiraLicenseService instance.
	 * 
	 * @return The JiraLicenseService instance.
	 */
	JiraLicenseService getJiraLicenseService();
	
	/**
	 * Get the TemplateManager instance.
	 * 
	 * @return The TemplateManager instance.
	 */
	TemplateManager getTemplateManager();
	
	/**
	 * Get the JiraHome instance.
	 * 
	 * @return The JiraHome instance.
	 */
	JiraHome getJiraHome();
	
	/**
	 * Get the JIRA Home template directory.
	 * 
	 * @return the template directory.
	 */
	File getJiraHomeTemplateDir();
	
	/**
	 * Get the IssueService instance.
	 * 
	 * @return the IssueService instance.
	 */
	IssueService getIssueService();
	
	/**
	 * Get the IssueUpdater instance.
	 * 
	 * @return the IssueUpdater instance.
	 */
	IssueUpdater getIssueUpdater();
	
	/**
	 * Get the ProjectIssueSecuritySchemeHelper instance.
	 * 
	 * @return the ProjectIssueSecuritySchemeHelper instance.
	 */
	ProjectIssueSecuritySchemeHelper getProjectIssueSecuritySchemeHelper();

	/**
	 * Get the IssueSecurityLevelManager instance.
	 * 
	 * @return the IssueSecurityLevelManager instance.
	 */
	IssueSecurityLevelManager getIssueSecurityLevelManager();
	
	/**
	 * Get the IssueSecuritySchemeManager instance.
	 * 
	 * @return the IssueSecuritySchemeManager instance.
	 */
	IssueSecuritySchemeManager getIssueSecuritySchemeManager();
	
	/**
	 * Get the MessageUserProcessor instance.
	 * 
	 * @return the MessageUserProcessor instance.
	 */
	MessageUserProcessor getMessageUserProcessor();
	
	/**
	 * Get the PluginAccessor instance.
	 * 
	 * @return the PluginAccessor instance.
	 */
	PluginAccessor getPluginAccessor();
	
	/**
	 * Get the UserPreferencesManager instance.
	 * 
	 * @return the UserPreferencesManager instance.
	 */
	UserPreferencesManager getUserPreferencesManager();
	
	/**
	 * Get the JiraApplicationContext instance.
	 * 
	 * @return the JiraApplicationContext instance.
	 */
	JiraApplicationContext getJiraApplicationContext();
	
	/**
	 * Get the MailSettings instance.
	 * 
	 * @return the MailSettings instance.
	 */
	MailSettings getMailSettings();
	
	/**
	 * Get the AttachmentManager instance.
	 * 
	 * @return the AttachmentManager instance.
	 */
	AttachmentManager getAttachmentManager();
	
	/**
	 * Get the NotificationSchemeManager instance.
	 * 
	 * @return the NotificationSchemeManager instance.
	 */
	NotificationSchemeManager getNotificationSchemeManager();
	
	/**
	 * Get the ClusterManager instance.
	 * 
	 * @return the ClusterManager instance.
	 */
	ClusterManager getClusterManager();
	
	/**
	 * Get the PrioritySchemeManager instance.
	 * 
	 * @return the PrioritySchemeManager instance.
	 */
	PrioritySchemeManager getPrioritySchemeManager();
	
	/**
	 * Get the current DatabaseType.
	 * 
	 *  @return the current database type.
	 */
	JiraStaticAccessorImpl.DatabaseType getDatabaseType();
	
	/**
	 * Get the BoardWorkflowService instance.
	 * 
	 * @return the BoardWorkflowService instance.
	 */
	BoardWorkflowService getBoardWorkflowService();
	
	/**
	 * Get the WorkflowSchemeManager instance.
	 * 
	 * @return the WorkflowSchemeManager instance.
	 */
	WorkflowSchemeManager getWorkflowSchemeManager();
	
	/**
	 * Get the StatusManager instance.
	 * 
	 * @return the StatusManager instance.
	 */
	StatusManager getStatusManager();
	
	/**
	 * Get the GroupManager instance.
	 * 
	 * @return the GroupManager instance.
	 */
	GroupManager getGroupManager();
	
	/**
	 * Get the JiraDataAccessor instance.
	 * 
	 * @return the JiraDataAccessor instance.
	 */
	JiraDataAccessor getJiraDataAccessor();

	/**
	 * Get the IssueFactory instance.
	 * 
	 * @return the IssueFactory instance.
	 */
	IssueFactory getIssueFactory();
	
	/**
	 * Get the JIRA host application Trusted request factory instance.
	 * 
	 * @return the TrustedRequestFactory instance.
	 */
	TrustedRequestFactory getRequestFactory();
	
	/**
	 * Get the bundle context.
	 * 
	 * @return bundle context or null, if not available.
	 */
	BundleContext getBundleContext();
}
