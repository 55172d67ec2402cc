/*
 * Renders an ad hoc auto-comment from a template and adds it to a Jira issue as the logged-in
 * user, optionally restricted to a project role or group. buildComment takes the template text
 * from the cache or the system default, merges a generic context for the author with the caller's
 * context and a TemplateIssue wrapper, renders it through MessageMgrUtils, and then creates the
 * comment with CommentManager. The injected managers are held in final fields and used only to
 * build the TemplateIssue and to resolve security levels, so the class keeps no state between
 * calls. A failed template lookup or security lookup is logged and the comment is skipped instead
 * of an exception being thrown.
 */
package com.rentavan.jira.emh.rest.ui.adhoc;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdHocCommentBuilder {
	private static final Logger LOG = Logger.getLogger(AdHocCommentBuilder.class);

	private final JiraAuthenticationContext fAuthCtx;
	private final CommentManager fCommentManager;
	private final ProjectRoleManager fProjectRoleManager;
	private final GroupManager fGroupManager;
	private final ApplicationProperties fJiraApplicationProperties;
	private final FieldLayoutManager fFieldLayoutManager;

	private final RendererManager fRendererManager;

	private final CustomFieldManager fCustomFieldManager;

	/**
	 * Fetched from ComponentAccessor in the constructor instead of being injected like the other
	 * managers.
	 */
	private final JiraDurationUtils fJiraDurationUtils;

	private final AggregateTimeTrackingCalculatorFactory fAggregateTimeTrackingCalculatorFactory;

	private final IJEMHTemplateManager fJemhTemplateManager;
	
	private final IJEMHCacheManager fJemhCacheManager;

	private final IJEMHGenericContextProvider fJemhGenericContextProvider;

	private final MessageMgrUtils fMessageMgrUtils;

	@Autowired
	public AdHocCommentBuilder(
			@ComponentImport JiraAuthenticationContext auth,
			@ComponentImport CommentManager cm,
			@ComponentImport ProjectRoleManager prm,
			@ComponentImport GroupManager gm,
			@ComponentImport ApplicationProperties jiraApplicationProperties,
			@ComponentImport FieldLayoutManager fieldLayoutManager,
			@ComponentImport RendererManager rendererManager,
			CustomFieldManager cfm,
			@ComponentImport AggregateTimeTrackingCalculatorFactory timeTracker,
			IJEMHCacheManager jemhCacheManager,
			IJEMHMessageManager msgManager,
			IJEMHTemplateManager jemhTemplateManager,
			IJEMHGenericContextProvider jemhGenericContextProvider,
			MessageMgrUtils messageMgrUtils) {
		this.fAuthCtx = auth;
		this.fCommentManager = cm;
		this.fProjectRoleManager = prm;
		this.fGroupManager = gm;
		this.fFieldLayoutManager = fieldLayoutManager;
		this.fRendererManager = rendererManager;
		this.fCustomFieldManager = cfm;
		this.fJiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
		this.fAggregateTimeTrackingCalculatorFactory = timeTracker;
		this.fJiraApplicationProperties = jiraApplicationProperties;

		this.fJemhCacheManager = jemhCacheManager;
		this.fJemhTemplateManager = jemhTemplateManager;
		this.fJemhGenericContextProvider = jemhGenericContextProvider;
		this.fMessageMgrUtils = messageMgrUtils;
	}
	
	/**
	 * An autoCommentTemplateId above zero selects a cached template set. An id of zero or below,
	 * or one with no cached template, falls back to the system default adhocAutoComment text. No
	 * comment is created if no template body is found, if rendering returns null, or if a given
	 * security level matches no role or group.
	 */
	public void buildComment(Issue issueObject, Map<String, Object> context, int autoCommentTemplateId, String commentSecurityLevel, boolean sendCommentEvent) {
		ApplicationUser author = fAuthCtx.getLoggedInUser();
		
		String templateBody = null;
		JEMHCachedTemplate template = null;
		if (autoCommentTemplateId > 0) {
			template = fJemhCacheManager.getTemplateSet(autoCommentTemplateId);
		}
		
		if (template != null) {
			LOG.debug("Using adhoc autocomment templateSetId " + autoCommentTemplateId);
			templateBody = template.getText();
		} else {
			// A configured id that is missing from the cache logs a warning, while having no id
			// configured logs only a debug line.
			if (autoCommentTemplateId > 0) {
				LOG.warn("Custom adhoc auto-comment template #" + autoCommentTemplateId + " not found for "
						+ issueObject.getKey() + ", falling back to system default");
			} else {
				LOG.debug("Custom adhoc auto-comment using System Default template");
			}
			
			try {
				// An IOException here leaves templateBody null, so the call ends at the "No
				// template body" error below.
				templateBody = fJemhTemplateManager.getFallbackDefaultText(null, TemplateSetBean.TemplateSetType.adhocAutoComment, 0);
			} catch (IOException e) {
				LOG.error("Exception during retrieval of template", e);
			}
		}
		
		if (templateBody != null) {
			String unrenderedContent = templateBody;
			String baseurl = fJiraApplicationProperties.getString("jira.baseurl");
			Map<String, Object> genericContext = fJemhGenericContextProvider.getGenericContext(author);
			// Caller entries overwrite generic entries that have the same key.
			genericContext.putAll(context);
			
			TemplateIssue tIssue = new TemplateIssue(issueObject, fFieldLayoutManager, fRendererManager,
					fCustomFieldManager, fJiraDurationUtils, fAggregateTimeTrackingCalculatorFactory);
			// Put after putAll, so the key "issue" always holds the TemplateIssue, even when the
			// caller's context has its own "issue".
			genericContext.put("issue", tIssue);
			
			// render template into comment body
			String renderedContent = fMessageMgrUtils.renderWithRetry(autoCommentTemplateId, unrenderedContent, baseurl, genericContext);
			
			if (renderedContent != null) {
				// A null or empty level creates a comment that any user who can see the issue can
				// view.
				if (commentSecurityLevel == null || commentSecurityLevel.length() == 0) {
					fCommentManager.create(issueObject, author, renderedContent, sendCommentEvent);
				} else {
					String groupLevel = null;
					Long roleLevelId = null;
					try {
						// Numeric text is used as a role id as-is, without checking that the role
						// exists; for example " 10000 " becomes role id 10000.
						roleLevelId = Long.valueOf(commentSecurityLevel.trim());
						LOG.debug("Found role for comment security, id: " + roleLevelId);
					}
					catch (NumberFormatException nfe) {
						// Non-numeric text is tried first as a project role name, and only then as
						// a group name.
						ProjectRole role = fProjectRoleManager.getProjectRole(commentSecurityLevel.trim());
						if (role != null) {
							LOG.debug("Found role for comment security: " + role.getName() + " / id="
									+ role.getId());
							roleLevelId = role.getId();
						} else if (isCommentLevelVisibilityGroups()) {
							// not role, check group
							Group g = fGroupManager.getGroup(commentSecurityLevel.trim());
							if (g != null) {
								LOG.debug("Found group for comment security: " + g.getName());
								groupLevel = g.getName();
							} else {
								LOG.error("No group or Role found for [" + commentSecurityLevel + "]");
							}
						}
					}

					// At most one of the two levels is ever set, so the comment is restricted by
					// either a role or a group, never both.
					if (roleLevelId == null && groupLevel == null) {
						LOG.error("No comment security level resolved for [" + commentSecurityLevel + "], not adding adhoc auto comment to " + issueObject.getKey());
						return;
					}

					Date createdDate = new Date();

					// Uses the current time as the creation date and passes the null level through
					// unchanged.
					Comment comment = fCommentManager.create(issueObject, author, renderedContent, groupLevel, roleLevelId, 
							createdDate, sendCommentEvent);


					LOG.debug("comment created on " + issueObject.getKey() + " #" + comment.getId());
				}
			}
			else {
				LOG.error("Failed to render adhoc template");
			}
		}
		else {
			LOG.error("No template body found to render, not adding adhoc auto comment to " + issueObject.getKey());
		}
	}
	
    /**
     * Reads the option through ComponentAccessor on each call rather than through the injected
     * application properties.
     */
    public boolean isCommentLevelVisibilityGroups() {
        return ComponentAccessor.getApplicationProperties().getOption("jira.comment.level.visibility.groups");
    }

}
