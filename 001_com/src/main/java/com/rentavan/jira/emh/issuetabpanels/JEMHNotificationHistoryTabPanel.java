/*
 * Supplies the issue tab that lists the notification history of a single issue. Jira first calls
 * showPanel to decide whether the tab appears. That requires browse permission on the issue, an
 * enabled listener and the project's cached notification-history setting. getActions then flushes
 * the active-object service, loads the issue's history entities and copies each into a plain bean.
 * It wraps the whole bean array in one action that renders it, so the action and its template
 * never touch the persistence entity type.
 */
package com.rentavan.jira.emh.issuetabpanels;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.issuetabpanels.action.JEMHNotificationHistoryAction;
import com.rentavan.jira.emh.service.listener.IJEMHListenerManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity;

public class JEMHNotificationHistoryTabPanel extends AbstractIssueTabPanel2 {

	/**
	 * Passed unchanged as the ordering argument of getNotificationHistory on every read.
	 */
	private static final boolean DESCENDING = false;
	private final PermissionManager fPermissionManager;
	private IJEMHActiveObjectService fAos;
	private JiraDataAccessor fJiraDataAccessor;
	private XsrfTokenGenerator fXsrf;
	private IJEMHListenerManager jemhListenerManager;
	
	/**
	 * Only stores its collaborators; no lookups happen until Jira calls showPanel or getActions.
	 */
	public JEMHNotificationHistoryTabPanel(IJEMHActiveObjectService aos,
			IJEMHListenerManager jemhListenerManager,
			@ComponentImport XsrfTokenGenerator xsrf,
			JiraDataAccessor jda,
			@ComponentImport PermissionManager permissionManager) {

		fAos = aos;
		this.jemhListenerManager = jemhListenerManager;
		fXsrf = xsrf;
		fPermissionManager = permissionManager;
		fJiraDataAccessor = jda;
	}
	
	@Override
	public GetActionsReply getActions(GetActionsRequest request) {
		fAos.flushAll();
		final JEMHNotificationHistoryEntity[] data = fAos.getNotificationHistory(request.issue(), DESCENDING);
		NotificationHistoryIssueTabBean[] beanData = getDataAsBeans(data);
		// All rows go into a single action, so the tab renders as one block holding the whole
		// history rather than one entry per notification.
		return GetActionsReply.create(
				new IssueAction[] { new JEMHNotificationHistoryAction(fJiraDataAccessor, fXsrf, beanData) });
	}

	private NotificationHistoryIssueTabBean[] getDataAsBeans(JEMHNotificationHistoryEntity[] data) {
		// The bean array keeps the entities' length and order; an empty entity array yields an
		// empty bean array and an empty tab body.
		NotificationHistoryIssueTabBean[] beanData = new NotificationHistoryIssueTabBean[data.length];
		for (int x=0;x<data.length;x++) {
			beanData[x] = createBeanVersion(data[x]);
		}
		return beanData;
	}

	/**
	 * Create a NotificationHistoryIssueTabBean made of plain getters/setters for easy binding to UI.
	 */
	private NotificationHistoryIssueTabBean createBeanVersion(JEMHNotificationHistoryEntity entity) {
		NotificationHistoryIssueTabBean notificationHistoryIssueTabBean = new NotificationHistoryIssueTabBean();
		notificationHistoryIssueTabBean.setID(entity.getID());
		notificationHistoryIssueTabBean.setSubject(entity.getSubject());
		notificationHistoryIssueTabBean.setJiraAddresseeUsers(entity.getJiraAddresseeUsers());
		notificationHistoryIssueTabBean.setNonJiraAddressees(entity.getNonJiraAddressees());
		notificationHistoryIssueTabBean.setDate(entity.getDate());
		notificationHistoryIssueTabBean.setIssueKey(entity.getIssueKey());
		notificationHistoryIssueTabBean.setProject(entity.getProject());
		notificationHistoryIssueTabBean.setComment(entity.getComment());
		notificationHistoryIssueTabBean.setEvent(entity.getEvent());
		// Enum values are stored by their name() string, so the bean carries only strings and
		// simple values. Direction and transport type must be non-null or this copy throws.
		notificationHistoryIssueTabBean.setDirection(entity.getDirection().name());
		notificationHistoryIssueTabBean.setTransportType(entity.getTransportType().name());
		notificationHistoryIssueTabBean.setAudit(entity.getAudit());
		notificationHistoryIssueTabBean.setFrom(entity.getFrom());
		notificationHistoryIssueTabBean.setAssignee(entity.getAssignee());
		notificationHistoryIssueTabBean.setEventInitiator(entity.getEventInitiator());
		return notificationHistoryIssueTabBean;
	}

	@Override
	public ShowPanelReply showPanel(ShowPanelRequest request) {
		
		ShowPanelReply spr = null;
		// Browse permission is tested before the listener flag, and the per-project setting is
		// only queried once both pass.
		if (fPermissionManager.hasPermission(
			    ProjectPermissions.BROWSE_PROJECTS, request.issue(),
			    request.remoteUser()) && jemhListenerManager.isListenerEnabled()) {
			boolean enabledForProject = fAos.isCachedNotifHistEnabledForProject(request.issue().getProjectObject());
			if (enabledForProject) {
				spr = ShowPanelReply.create(true);
			}
		}
		
		// Any failed condition leaves spr null here, which hides the tab.
		if (spr == null) {
			spr =  ShowPanelReply.create(false);
		}
		return spr;
	}

}
