package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.adapter.jackson.ObjectMapper;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.net.ldap.DTObuilder;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.cache.IJEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.service.cache.IJEMHCachedUserMacro;
import com.rentavan.jira.emh.service.cache.JEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.mail.internet.InternetAddress;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Each interface method runs in an Active Objects transaction, so the find-then-create steps and
 * multi-row deletes commit or roll back together.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {
	private final static Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);
	
	private ActiveObjects ao;
	private JEMHDataService fDataService;
	private JiraStaticAccessor fJiraStaticAccessor;
	private DefaultAdHocNotificationConfigManager fAdHocConfigMgr;
	private JiraDataAccessor fJiraDataAccessor;
    private PluginLicenseManager fPlm;
	private IJEMHVelocityManager fVelocityManager;
	
	
	@Override
	public void setProjectAdHocSecurity(Project project, ProjectAdHocSecurityBean bean) {
		fAdHocConfigMgr.setProjectAdHocSecurity(project, bean);
	}

	
	@Override
	public String getUserMacros() {
		IJEMHCachedAuditConfig config = getCacheManager().getCachedAuditConfig();
		String macros = config.getUserMacros();
		// A missing value is returned as an empty string, so callers never receive null.
		if (macros == null) macros = "";
		return macros;
	}
	
	@Override
	public void setUserMacros(String macros) {
		JEMHAuditConfigEntity config = getAuditConfigEntity();
		config.setUserMacros(macros);		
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
			// The newline makes the user macros start on their own line after the global text.
			combined.append("\n" + user.getUserMacros());
		}
		// An empty macro is defined and then invoked, so it renders to nothing. It is always
		// appended last, so the result is never empty even when both global and user macros are
		// absent.
		combined.append("\n#macro ( jemhRenderValidationTestMacro ) \n#end\n#jemhRenderValidationTestMacro()\n"); //$NON-NLS-1$
		return combined.toString();
	}
	
	
	@Override
	public JEMHFeatureEnablementEntity getFeatureEnablement() {
		// The features config is treated as a single row: the first row found, or a new one if the
		// table is empty. Null is returned if the lookup or the creation throws.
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
			// Bean values are copied only onto an existing row. A newly created row is cached
			// without them.
			if (results.length != 0) {
				enabledFeatures = results[0];
				enabledFeatures.setIssueAdHocEnabled(featureEnablementBean.isIssueAdHocEnabled());
				enabledFeatures.setNewUIEnabled(featureEnablementBean.isNewUIEnabled());
			} else {
				enabledFeatures = ao.create(JEMHFeatureEnablementEntity.class);
			}
			// The cache receives the entity itself, not the bean.
			getCacheManager().putFeatureEnablement(enabledFeatures);
		} catch (Exception e) {
			LOG.error("No enabled features config found");
		}
	}
	
	@Override
	public boolean isNotifHistEnabledForProject(Project project) {
		boolean enabled = false;
		// History is enabled only when the project has a listener mapping, that mapping stores
		// history, and support is enabled. An exception from the support check counts as disabled.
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
            // Cache entries are keyed by project id. On a miss the value is computed, stored with
            // the current time, and returned.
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
            // Any exception from the lookup or from the cache write yields false.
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
		// Only PROJECT_ID is set. Totals and JSON fields start with whatever the entity defaults
		// to.
		return ao.create(JEMHAuditSummaryEntity.class, new DBParam("PROJECT_ID", p.getId())); //$NON-NLS-1$
	}
	@Override
	public JEMHAuditSummaryEntity getAuditSummary(Project p) {
		JEMHAuditSummaryEntity summary = null;
		// If several summaries exist for a project, the first match is used. If none exists, one
		// is created, so this never returns null.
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
	private void updateForTopSender(ObjectMapper m, JEMHAuditSummaryEntity summary, InternetAddress sender) {
		Map<String,Long> topSenderMap = new HashMap<String,Long>();
		topSenderMap.put(sender.getAddress(), 1L);
		String json = m.writeValueAsString(topSenderMap);
		summary.setTopSenders(json);
	}
	private void updateForIssueType(ObjectMapper m, JEMHAuditSummaryEntity summary, String issueTypeId) {
		Map<String,Long> issueTypeMap = new HashMap<String,Long>();
		issueTypeMap.put(issueTypeId, 1L);
		String json = m.writeValueAsString(issueTypeMap);
		summary.setIssueTypes(json);
	}
	private void updateForNotificationType(ObjectMapper m, JEMHAuditSummaryEntity summary, IJEMHDataTypes.NOTIFICATION_TYPE notificationType) {
		Map<String,Long> notificationTypeMap = new HashMap<String,Long>();
		notificationTypeMap.put(notificationType.name(), 1L);
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(notificationTypeMap);
		summary.setNotificationTypes(json);
	}
	private void updateForIssueEvent(ObjectMapper m, JEMHAuditSummaryEntity summary, IssueEvent issueEvent) {
		Map<String,Long> issueEventTypeMap = new HashMap<String,Long>();
		// The numeric event type id is turned into a string so it can serve as a JSON key, e.g. id
		// 2 gives {"2":1}.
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
		// The issue event is optional. With null, only the other fields are updated.
		if (issueEvent != null) {
			updateForIssueEvent(mapper, summary, issueEvent);
		}
		// Setter changes on an Active Objects entity are not written until save() is called.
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
		// Every argument must be non-null and profileId must be at least 1. Otherwise
		// IllegalStateException is thrown and nothing is written.
		if (linkGroupId != null && appUser != null && issue != null && directiveSet != null && profileId > 0) {
			// Two random UUIDs with their hyphens removed give a 64-character hex token, 32 + 32.
			// getDirectiveSetLink looks links up by this value.
			String tokenVal = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replaceAll("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			ds = ao.create(JEMHDirectiveSetLinkEntity.class, 
						   new DBParam("LINK_GROUP_ID", linkGroupId), //$NON-NLS-1$
						   new DBParam("CONTEXT_USER_KEY", appUser.getKey()), //$NON-NLS-1$
						   new DBParam("ISSUE_ID", issue.getId()), //$NON-NLS-1$
						   new DBParam("PROFILE_ID", profileId), //$NON-NLS-1$
						   new DBParam("TOKEN", tokenVal), //$NON-NLS-1$
						   new DBParam("CREATED", new Timestamp(System.currentTimeMillis())), //$NON-NLS-1$
						   new DBParam("CREATED_BY", fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey())); //$NON-NLS-1$
			// The directive set relation is assigned after creation, so save() is needed to
			// persist it.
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
		// If the unquoted column name is rejected, the query is retried with the name in double
		// quotes. Databases that fold unquoted identifiers to a different case need the quoted
		// form. A failure of the quoted retry propagates to the caller.
		try {
			Query q = Query.select().where("LINK_GROUP_ID = ?", new Object[]{groupId}); //$NON-NLS-1$
			matches = ao.find(JEMHDirectiveSetLinkEntity.class, q);
		} catch (Exception e) {
			// Quoted form of the same filter. It matches the upper-case column name exactly.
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
		// Null is returned when no link has this token. The first match wins if there are
		// duplicates.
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
		// Calendar.add rolls across year boundaries. Across a daylight-saving change the cutoff
		// can differ by an hour from exactly 30 × 24 hours.
		c.add(Calendar.DAY_OF_YEAR, -30);
		Timestamp since = new Timestamp(c.getTimeInMillis());
		try {
			// The comparison is strict, so a link created exactly at the cutoff is kept.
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
		// Each set's links are deleted before the set itself, so no stored link is left pointing
		// at a removed set. Each link delete removes that link's whole group.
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
		// Sorting by ID gives a stable listing order.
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
		// A missing logged-in user is allowed here, and CREATED_BY is then stored as null.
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
		// Items are listed newest first.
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
		
		// The rule can be created without a logged-in user, and CREATED_BY is then null.
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String userkey = null;
		if (current != null) {
			userkey = current.getKey();
		}

		// Null or empty status and transition arrays are stored as null, not as an empty CSV
		// string.
		String fromStatusesStr = null; 
		if (fromStatuses != null && fromStatuses.length > 0) {
			fromStatusesStr = EMHStringUtils.toCSV(fromStatuses);
		}
		
		String transtitionStr = null; 
		if (advanceSteps != null && advanceSteps.length > 0) {
			transtitionStr = EMHStringUtils.toCSV(advanceSteps);
		}
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		// during, runCondition and runAsCondition must be non-null, because name() is called on
		// each. runAsUser may be null.
		return ao.create(JEMHWorkflowRuleEntity.class,  
					new DBParam("USE_DURING", during.name()), //$NON-NLS-1$
					new DBParam("WORKFLOW", workflowName),  //$NON-NLS-1$
					new DBParam("RUN_WHEN_ISSUE_TYPES", runWhenIssueTypes), //$NON-NLS-1$
					new DBParam("RUN_CONDITION", runCondition.name()), //$NON-NLS-1$
					new DBParam("FROM_STATUSES", fromStatusesStr), //$NON-NLS-1$
					new DBParam("TRANSITIONS", transtitionStr), //$NON-NLS-1$
					new DBParam("RUN_AS_CONDITION", runAsCondition.name()), //$NON-NLS-1$
					new DBParam("RUN_AS", runAsUser != null ? runAsUser.getKey() : null), //$NON-NLS-1$
					new DBParam("PROPERTIES", properties), //$NON-NLS-1$
					new DBParam("DESCRIPTION", description), //$NON-NLS-1$
					new DBParam("CREATED", ts), //$NON-NLS-1$
					new DBParam("CREATED_BY", userkey) //$NON-NLS-1$
					);
	}
	
	

}
