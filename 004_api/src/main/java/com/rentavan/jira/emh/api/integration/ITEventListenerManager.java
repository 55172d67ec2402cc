package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.export.beans.IJEMHInboundMailProcessingWebhook;
import com.rentavan.jira.emh.api.export.beans.NotificationProjectMappingBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetMappingBean;
import com.rentavan.jira.emh.api.integration.beans.DirectiveSetBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;

import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericEntityException;

/**
 * Integration-test access to event listener settings, project mappings, custom events, directive
 * sets and webhooks.
 */
public interface ITEventListenerManager {

	/**
	 * Conditions on group membership that decide whether a recipient is notified.
	 */
	enum GroupRestrictionCondition {
		mustHaveGroupToNotify, 
		mustNotHaveGroupToNotify, 
		groupMemberIsNonJira, 
		noGroupsOrGroupMemberIsNonJira
	}

	/**
	 * @param isEnabled 
	 * 
	 */
	public void setEventListenerEnabled(boolean isEnabled);
	/**
	 * Toggles whether events are handled in the background; read it back with
	 * isBackgroundProcessingEnabled.
	 */
	public void setBackgroundProcessingEnabled(boolean isEnabled);
	public boolean isBackgroundProcessingEnabled();
	/**
	 * Takes one string of custom field names joined by commas, not a list.
	 */
	public void setEmailCustomFields(String commaSeparatedList);
	public NotificationProjectMappingBean createEventListenerEntry(Project project);

	/**
	 * Update the {@link NotificationProjectMappingBean} for module 
	 * @param bean
	 */
	public void updateProjectMapping(final NotificationProjectMappingBean bean);

	/**
	 * @param enabled
	 */
	public void setInjectImgDim(final Boolean enabled);
	public boolean isInjectImgDim();

	/**
	 * Delete all entries from the event listener table.
	 */
	public void deleteAllEventListenerEntries();

	/**
	 * Utility method for fetching the project mapping set up, if any, for a 
	 * specific {@link Project}.
	 */
	public NotificationProjectMappingBean getEventListenerEntry(final Project project);


	/**
	 * Returns the new event's id. Persistence failures surface as GenericEntityException, as they
	 * do for deleteCustomEventByName.
	 */
	public long createCustomEvent(String name, String description, long templateId)
			throws GenericEntityException;

	public void deleteCustomEventByName(String name) throws GenericEntityException;

	public DirectiveSetBean createDirectiveSetEntry(boolean enabled,
			String event, String newState, String direction, String becomes);

	public void removeAllDirectiveSetLinks();
	
	public void removeAllDirectiveSets();

	public DirectiveSetBean[] getAllDirectiveSets();
	
	public int getDirectiveSetLinkCount();

	public long getProcessedEventCount();
	
	/*
	 * Get the current status notification user.
	 */
	public String getStatusNotificationContextUser();

	/**
	 * Fetch the privileged user to do the finding/sending of status notifications.
	 */
	public String getStatusNotificationPriviligedUser();

	/**
	 * Set the privileged user to grab the context user to do the finding/sending of status notifications.
	 */
	public void setStatusNotificationPrivilegedUser(String popUser);

	public EventType findIssueEventByName(String eventName);

	/**
	 * Webhook URIs are set and read back as one string, not a list.
	 */
	boolean isWebhooksEnabled();
	void setWebhooksEnabled(boolean isEnabled);
	String getWebhookUris();
	void setWebhookUris(String uri);
	IJEMHInboundMailProcessingWebhook getWebhookResult();

	NotificationHistoryIssueTabBean[] getIssueTabNotificationHistoryBeans(Issue issue);

	/**
	 * 
	 * Get the template set id associated with the eventTypeId provided
	 * 
	 * @param templateSetMappings
	 * @param eventTypeId
	 * @return templateSetId
	 */
	int getTemplateSetIdForIssueEvent(Set<TemplateSetMappingBean> templateSetMappings, int eventTypeId);


	/**
	 *  Set for the custom templates (global and per-project)
	 * 
	 * @param defaultTextTemplateSet
	 * @param defaultHtmlTemplateSet
	 * @param defaultSubjectTemplateSet
	 * @param overridingProjectId
	 */
	public void updateCustomTemplateSet(Map<Integer, Integer> defaultTextTemplateSet, Map<Integer, Integer> defaultHtmlTemplateSet, Map<Integer, Integer> defaultSubjectTemplateSet, int overridingProjectId);
}
