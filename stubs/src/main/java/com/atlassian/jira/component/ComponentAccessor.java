/* Host stand-in (stubs/): Jira's ComponentAccessor, the static registry of the host's components; only the members this plug-in calls. */
package com.atlassian.jira.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentAccessor
{
	/** Filled by the stand-in host at start: component type to its instance. */
	private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

	/** Asked for a type that no registered component has; set by the stand-in host, not by the plug-in. */
	private static volatile java.util.function.Function<Class<?>, Object> fallback = type -> null;

	/** Registers a host component under its type; called by the stand-in host, not by the plug-in. */
	public static <T> void register(Class<T> type, T component)
	{
		COMPONENTS.put(type, component);
	}

	/** Sets what answers for a type that no registered component has; called by the stand-in host. */
	public static void setFallback(java.util.function.Function<Class<?>, Object> answer)
	{
		fallback = answer;
	}

	/** Forgets every component; called by the stand-in host when it stops. */
	public static void clear()
	{
		COMPONENTS.clear();
		fallback = type -> null;
	}

	public static <T> T getComponent(Class<T> type)
	{
		// Unlike Jira, which resolves the type from its component container, this stub first tries
		// an exact registration, then the first registered instance of the type in the map's
		// unordered iteration (so with several matches the pick is not fixed), and last the
		// fallback, which gives null until setFallback changes it.
		Object found = COMPONENTS.get(type);
		if (found == null)
		{
			for (Object candidate : COMPONENTS.values())
			{
				if (type.isInstance(candidate))
				{
					return type.cast(candidate);
				}
			}
			found = fallback.apply(type);
		}
		// A fallback answer that is not an instance of the type makes this throw
		// ClassCastException; a null answer comes back as null.
		return type.cast(found);
	}

	public static <T> T getComponentOfType(Class<T> type)
	{
		return getComponent(type);
	}

	public static <T> T getOSGiComponentInstanceOfType(Class<T> type)
	{
		// Reads the same registry as getComponent, unlike Jira, which looks the type up among the
		// services that plug-ins publish through OSGi.
		return getComponent(type);
	}

	// Typed getters (one per component the plug-in asks for) are added here as
	// `public static XManager getXManager() { return getComponent(XManager.class); }`

	public static com.atlassian.jira.config.properties.ApplicationProperties getApplicationProperties()
	{
		return getComponent(com.atlassian.jira.config.properties.ApplicationProperties.class);
	}

	public static com.atlassian.jira.issue.AttachmentManager getAttachmentManager()
	{
		return getComponent(com.atlassian.jira.issue.AttachmentManager.class);
	}

	public static com.atlassian.jira.config.util.AttachmentPathManager getAttachmentPathManager()
	{
		return getComponent(com.atlassian.jira.config.util.AttachmentPathManager.class);
	}

	public static com.atlassian.jira.avatar.AvatarManager getAvatarManager()
	{
		return getComponent(com.atlassian.jira.avatar.AvatarManager.class);
	}

	public static com.atlassian.jira.avatar.AvatarService getAvatarService()
	{
		return getComponent(com.atlassian.jira.avatar.AvatarService.class);
	}

	public static com.atlassian.jira.issue.comments.CommentManager getCommentManager()
	{
		return getComponent(com.atlassian.jira.issue.comments.CommentManager.class);
	}

	public static com.atlassian.jira.config.ConstantsManager getConstantsManager()
	{
		return getComponent(com.atlassian.jira.config.ConstantsManager.class);
	}

	public static com.atlassian.jira.issue.CustomFieldManager getCustomFieldManager()
	{
		return getComponent(com.atlassian.jira.issue.CustomFieldManager.class);
	}

	public static com.atlassian.jira.event.type.EventTypeManager getEventTypeManager()
	{
		return getComponent(com.atlassian.jira.event.type.EventTypeManager.class);
	}

	public static com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager getFieldConfigSchemeManager()
	{
		return getComponent(com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager.class);
	}

	public static com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager getFieldLayoutManager()
	{
		return getComponent(com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager.class);
	}

	public static com.atlassian.jira.issue.fields.screen.FieldScreenManager getFieldScreenManager()
	{
		return getComponent(com.atlassian.jira.issue.fields.screen.FieldScreenManager.class);
	}

	public static com.atlassian.jira.security.GlobalPermissionManager getGlobalPermissionManager()
	{
		return getComponent(com.atlassian.jira.security.GlobalPermissionManager.class);
	}

	public static com.atlassian.jira.security.groups.GroupManager getGroupManager()
	{
		return getComponent(com.atlassian.jira.security.groups.GroupManager.class);
	}

	public static com.atlassian.jira.util.I18nHelper.BeanFactory getI18nHelperFactory()
	{
		return getComponent(com.atlassian.jira.util.I18nHelper.BeanFactory.class);
	}

	public static com.atlassian.jira.event.issue.IssueEventManager getIssueEventManager()
	{
		return getComponent(com.atlassian.jira.event.issue.IssueEventManager.class);
	}

	public static com.atlassian.jira.issue.IssueFactory getIssueFactory()
	{
		return getComponent(com.atlassian.jira.issue.IssueFactory.class);
	}

	public static com.atlassian.jira.issue.link.IssueLinkManager getIssueLinkManager()
	{
		return getComponent(com.atlassian.jira.issue.link.IssueLinkManager.class);
	}

	public static com.atlassian.jira.issue.IssueManager getIssueManager()
	{
		return getComponent(com.atlassian.jira.issue.IssueManager.class);
	}

	public static com.atlassian.jira.issue.security.IssueSecurityLevelManager getIssueSecurityLevelManager()
	{
		return getComponent(com.atlassian.jira.issue.security.IssueSecurityLevelManager.class);
	}

	public static com.atlassian.jira.bc.issue.IssueService getIssueService()
	{
		return getComponent(com.atlassian.jira.bc.issue.IssueService.class);
	}

	public static com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager getIssueTypeSchemeManager()
	{
		return getComponent(com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager.class);
	}

	public static com.atlassian.jira.security.JiraAuthenticationContext getJiraAuthenticationContext()
	{
		return getComponent(com.atlassian.jira.security.JiraAuthenticationContext.class);
	}

	public static com.atlassian.jira.config.LocaleManager getLocaleManager()
	{
		return getComponent(com.atlassian.jira.config.LocaleManager.class);
	}

	public static com.atlassian.mail.queue.MailQueue getMailQueue()
	{
		return getComponent(com.atlassian.mail.queue.MailQueue.class);
	}

	public static com.atlassian.mail.server.MailServerManager getMailServerManager()
	{
		return getComponent(com.atlassian.mail.server.MailServerManager.class);
	}

	public static com.atlassian.jira.mail.MailThreadManager getMailThreadManager()
	{
		return getComponent(com.atlassian.jira.mail.MailThreadManager.class);
	}

	public static com.atlassian.jira.notification.NotificationSchemeManager getNotificationSchemeManager()
	{
		return getComponent(com.atlassian.jira.notification.NotificationSchemeManager.class);
	}

	public static com.atlassian.jira.ofbiz.OfBizDelegator getOfBizDelegator()
	{
		return getComponent(com.atlassian.jira.ofbiz.OfBizDelegator.class);
	}

	public static com.atlassian.jira.security.PermissionManager getPermissionManager()
	{
		return getComponent(com.atlassian.jira.security.PermissionManager.class);
	}

	public static com.atlassian.jira.permission.PermissionSchemeManager getPermissionSchemeManager()
	{
		return getComponent(com.atlassian.jira.permission.PermissionSchemeManager.class);
	}

	public static com.atlassian.plugin.PluginAccessor getPluginAccessor()
	{
		return getComponent(com.atlassian.plugin.PluginAccessor.class);
	}

	public static com.atlassian.jira.bc.project.component.ProjectComponentManager getProjectComponentManager()
	{
		return getComponent(com.atlassian.jira.bc.project.component.ProjectComponentManager.class);
	}

	public static com.atlassian.jira.project.ProjectManager getProjectManager()
	{
		return getComponent(com.atlassian.jira.project.ProjectManager.class);
	}

	public static com.atlassian.jira.issue.RendererManager getRendererManager()
	{
		return getComponent(com.atlassian.jira.issue.RendererManager.class);
	}

	public static com.atlassian.jira.service.ServiceManager getServiceManager()
	{
		return getComponent(com.atlassian.jira.service.ServiceManager.class);
	}

	public static com.atlassian.jira.config.SubTaskManager getSubTaskManager()
	{
		return getComponent(com.atlassian.jira.config.SubTaskManager.class);
	}

	public static com.atlassian.jira.web.action.admin.translation.TranslationManager getTranslationManager()
	{
		return getComponent(com.atlassian.jira.web.action.admin.translation.TranslationManager.class);
	}

	public static com.atlassian.jira.user.util.UserManager getUserManager()
	{
		return getComponent(com.atlassian.jira.user.util.UserManager.class);
	}

	public static com.atlassian.jira.user.preferences.UserPreferencesManager getUserPreferencesManager()
	{
		return getComponent(com.atlassian.jira.user.preferences.UserPreferencesManager.class);
	}

	public static com.atlassian.jira.bc.user.search.UserSearchService getUserSearchService()
	{
		return getComponent(com.atlassian.jira.bc.user.search.UserSearchService.class);
	}

	public static com.atlassian.jira.user.util.UserUtil getUserUtil()
	{
		return getComponent(com.atlassian.jira.user.util.UserUtil.class);
	}

	public static com.atlassian.velocity.VelocityManager getVelocityManager()
	{
		return getComponent(com.atlassian.velocity.VelocityManager.class);
	}

	public static com.atlassian.jira.util.VelocityParamFactory getVelocityParamFactory()
	{
		return getComponent(com.atlassian.jira.util.VelocityParamFactory.class);
	}

	public static com.atlassian.jira.project.version.VersionManager getVersionManager()
	{
		return getComponent(com.atlassian.jira.project.version.VersionManager.class);
	}

	public static com.atlassian.jira.issue.vote.VoteManager getVoteManager()
	{
		return getComponent(com.atlassian.jira.issue.vote.VoteManager.class);
	}

	public static com.atlassian.jira.issue.watchers.WatcherManager getWatcherManager()
	{
		return getComponent(com.atlassian.jira.issue.watchers.WatcherManager.class);
	}

	public static com.atlassian.plugin.webresource.WebResourceManager getWebResourceManager()
	{
		return getComponent(com.atlassian.plugin.webresource.WebResourceManager.class);
	}

	public static com.atlassian.jira.workflow.WorkflowManager getWorkflowManager()
	{
		return getComponent(com.atlassian.jira.workflow.WorkflowManager.class);
	}

	public static com.atlassian.jira.workflow.WorkflowSchemeManager getWorkflowSchemeManager()
	{
		return getComponent(com.atlassian.jira.workflow.WorkflowSchemeManager.class);
	}
}
