package com.rentavan.jira.emh.integration;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.integration.ITJSDUtil;
import com.rentavan.jira.emh.api.integration.beans.PortalSecuritySettingsBean;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default utilities for JIRA Service Desk
 */
@ExportAsService
@Component
public class DefaultITJSDUtil implements ITJSDUtil {

	private APIAccessor fAPIAccessor;

	/**
	 * Constructor
	 * 
	 * @param apiAccessor - accessor for the JSD API
	 */
	@Autowired
	public DefaultITJSDUtil(APIAccessor apiAccessor) {
		fAPIAccessor = apiAccessor;
	}
	
	
	/**
	 * Checks <b>if provided comment is not public</b> for the contextUser
	 * 
	 * @param contextUser - The user as which the method must be called
	 * @param comment - The JIRA comment to check against
	 * @return False if the JSD API reports the comment as public, True - otherwise
	 */
	@Override
	public boolean isJsdInternalComment(ApplicationUser contextUser, Comment comment) {
		// Defaults to internal, so a comment is treated as public only when the JSD API is present
		// and says so. Null user or comment, or no API, gives true.
		boolean isInternal = true;
		
		if (contextUser != null && comment != null )
		{
			IJemhJsdApi api = fAPIAccessor.getJsdApi();
			
			if (api != null)
			{
				isInternal = !api.isPublicComment(contextUser, comment);
			}
		}
		
		return isInternal;
	}
	
	
	/**
	 * Returns the JSD related properties of the provided JIRA comment
	 * 
	 * @param runAs		- User to call this method as
	 * @param comment - {@link Comment}
	 * @return List<{@link EntityProperty}>
	 */
	@Override
	public List<EntityProperty> getJsdCommentProperties(ApplicationUser runAs, Comment comment) 
	{
		return EntityPropertyUtils.getJsdCommentProperties(runAs, comment); 
	}
	
	
	/**
	 * Return Portal id based on project and runAs user
	 * 
	 * @param runAs		- {@link ApplicationUser}
	 * @param	project	- {@link Project}
	 * @return	portal id, -1 if the JSD API is not available
	 */
	@Override
	public int getPortalId (ApplicationUser runAs, Project project)
	{
		// -1 means the JSD API was unavailable. runAs and project are passed through unchecked.
		int portalId = -1;
		
		IJemhJsdApi jsdApi = this.fAPIAccessor.getJsdApi();
		
		if (jsdApi != null)
		{
			portalId = jsdApi.getPortalId (runAs, project);
		}
		
		return portalId;
	}
	
	/**
	 * Returns uri for unsubscribe customer notification endpoint of JIRA SERVICE DESK
	 * 
	 * @param runAs		- {@link ApplicationUser}
	 * @param	issue	- {@link Issue}
	 * @return	unsubscribe notification
	 */
	@Override
	public URI getUnsubscribeCustomerNotificationUri (ApplicationUser runAs, Issue issue)
	{
		// Null when either argument is null or the JSD API is unavailable.
		URI unsubscribeUri = null;
		
		if (runAs != null && issue != null)
		{
			IJemhJsdApi api = this.fAPIAccessor.getJsdApi();
			
			if (api != null)
			{
				unsubscribeUri = api.getUnsubscribeCustomerNotificationUri (runAs, issue);
			}
				
		}
			
		return unsubscribeUri;
	}
	

	/**
	 * Return if portal user needs to be notified, as reported by JIRA SERVICE DESK
	 * 
	 * @param runAs		- {@link ApplicationUser}
	 * @param	issue	- {@link Issue}
	 * @return	true/false
	 */
	@Override
	public boolean isPortalUserToNotify (ApplicationUser runAs, Issue issue)
	{
		// Defaults to notifying when either argument is null or the JSD API is unavailable.
		boolean isNotify = true;
		
		if (runAs != null && issue != null)
		{
			IJemhJsdApi api = this.fAPIAccessor.getJsdApi();

			if (null != api)
			{
				isNotify = api.isPortalUserToNotify (runAs, issue);
			}
		}
		
		return isNotify; 
		
	}
	
	/**
	 * Returns JIRA Service Desk portal security settings from JIRA SERVICE DESK
	 * 
	 * @param report	- {@link IJEMHInboundReport}
	 * @param runAs		- {@link ApplicationUser}
	 * @param	project	- {@link Project}
	 * @return	{@link PortalSecuritySettingsBean}
	 */
	@Override
	public PortalSecuritySettingsBean getJSMPortalSecuritySettings(IJEMHInboundReport report, ApplicationUser runAs, Project project)
	{
		// Null when any argument is null or the JSD API is unavailable.
		PortalSecuritySettingsBean result = null;
		
		if (report != null && runAs != null && project != null)
		{
			IJemhJsdApi api = this.fAPIAccessor.getJsdApi();
			
			if (null != api)
			{
				result = api.getServiceDeskCustomerPermissions (report, runAs, project);
			}
			
		}
		
		return result;
	}
		 
	
	/**
	 * Method updates portal security settings
	 * 
	 * @param settings - {@link PortalSecuritySettingsBean}
	 * @param report	- {@link IJEMHInboundReport}
	 * @param runAs		- {@link ApplicationUser}
	 * @param	project	- {@link Project}
	 * @throws Exception throws exception
	 */
	@Override
	public void updateJSMPortalSecuritySettings(PortalSecuritySettingsBean settings, IJEMHInboundReport report, ApplicationUser runAs, Project project) throws Exception
	{
		// With any null argument or no JSD API the update is silently skipped, with no exception.
		if (settings != null && report != null && runAs != null && project != null)
		{
			IJemhJsdApi api = this.fAPIAccessor.getJsdApi();
			
			if (api != null)
			{
				try
				{
					api.setServiceDeskCustomerPermissions (settings, report, runAs, project);
				}
				catch(Exception e)
				{
					// Rethrown as a plain Exception carrying only the localized message. The
					// original exception type, cause and stack trace are not passed on.
					Exception newEx = new Exception (e.getLocalizedMessage());
					throw newEx;
				}
			}
		}
		
	}
	
}
