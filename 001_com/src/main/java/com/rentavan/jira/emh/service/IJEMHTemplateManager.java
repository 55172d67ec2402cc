/*
 * Declares the contract for managing template-set entities of a given TemplateSetType. It covers
 * creating, fetching and deleting sets, listing them globally or per project, and producing
 * fallback or service-desk subject, text and HTML for a transport and an event id. Other methods
 * report which profiles, listeners, transports and directive sets refer to a set. The rest
 * maintain a set's project links and the per-project or global sort-order configs.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetSortOrderEntity;

import java.io.IOException;
import java.util.List;

public interface IJEMHTemplateManager {

	/**
	 * Fields in an interface are implicitly public static final, so these two strings are shared
	 * constants of every implementation.
	 */
	String DEFAULT_EMAIL = "default-email";
	String DEFAULT_ADHOC = "default-adhoc";

	public JEMHTemplateSetEntity getTemplateSetById(Integer id);

	public void delete(JEMHTemplateSetEntity entity);

	public JEMHTemplateSetEntity createTemplateSetEntity(
			IJEMHTransportProvider defaultTransport,
			TemplateSetBean.TemplateSetType type, ApplicationUser user,
			int pageNo, int sortOrder) throws IOException;

	public JEMHTemplateSetEntity[] getTemplateSets(
			TemplateSetBean.TemplateSetType type);

	public String getServiceDeskIssueEventText(IJEMHTransportProvider t,
	        TemplateSetBean.TemplateSetType type, int eventId)
	        throws IOException;

	public String getServiceDeskIssueEventHtml(IJEMHTransportProvider t,
			TemplateSetBean.TemplateSetType type, int eventId)
			throws IOException;

	public JEMHTemplateSetEntity[] getTemplateSets(String id,
			TemplateSetBean.TemplateSetType type, int view);

	/**
	 * The public abstract modifiers here add nothing, since interface methods are implicitly both,
	 * so these three declare the same way as their neighbours.
	 */
	public abstract List<String> getProfilesUsing(JEMHTemplateSetEntity fEntity);

	public abstract List<String> getListenersUsing(
			JEMHTemplateSetEntity fEntity);

	public abstract List<JEMHLsnTransportEntity> getTransportsUsing(
			JEMHTemplateSetEntity fEntity);

	public String getFallbackDefaultText(IJEMHTransportProvider t,
			TemplateSetBean.TemplateSetType type, int event)
			throws IOException;

	public String getFallbackTransportIssueEventContent(
			IJEMHTransportProvider t, TemplateSetBean.TemplateSetType type,
			int event) throws IOException;

	public String getFallbackDefaultSubject(IJEMHTransportProvider t,
			TemplateSetBean.TemplateSetType type, int event)
			throws IOException;

	public JEMHTemplateSetEntity getCachedTemplateSetById(Integer templateSetId);

	public List<String> getDirectiveSetsUsing(JEMHTemplateSetEntity fEntity);

	public String getTemplateSetSubject(Integer templateSetId);

	public List<String> getProjectKeysForTemplateSet(JEMHTemplateSetEntity fEntity);

	public List<JEMHTemplateSetProjectLink> createProjectLinksForTemplate(JEMHTemplateSetEntity entity, String[] projectKeys);

	public void deleteProjectLinksForTemplate(JEMHTemplateSetEntity entity);

	public JEMHTemplateSetProjectLink createProjectLinkForTemplate(JEMHTemplateSetEntity entity, String projectKey);

	public List<JEMHTemplateSetEntity> getGlobalTemplateSetsOfType(TemplateSetBean.TemplateSetType type);

	public List<JEMHTemplateSetEntity> getTemplateSetsForProjectOfType(Project project, TemplateSetBean.TemplateSetType type);

	public void createTemplateSortOrderConfig(String projectKey, int[] templateIds, String templateName);

	public JEMHTemplateSetSortOrderEntity getTemplateSetSortOrderConfigForProject(String projectKey, TemplateSetBean.TemplateSetType type);

	public JEMHTemplateSetSortOrderEntity getGlobalTemplateSetSortOrderConfig(TemplateSetBean.TemplateSetType type);

	public void deleteTemplateSetSortOrderConfigsForProject(String projectKey);

	public void deleteGlobalTemplateSetSortOrderConfigs();

	List<JEMHTemplateSetEntity> getAdHocTemplateSetsForProject(Project project, boolean includeGlobalTemplates);

	/**
	 * Overload of the five-argument createTemplateSetEntity without the pageNo argument; both may
	 * throw IOException.
	 */
	JEMHTemplateSetEntity createTemplateSetEntity(IJEMHTransportProvider transport, TemplateSetBean.TemplateSetType type, ApplicationUser user, int sortOrder) throws IOException;
}
