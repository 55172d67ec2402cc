/*
 * Exposes the auditing settings as JSON REST endpoints, in GET and PUT pairs for each setting.
 * Every GET passes isAuthorized and then reads from the cached audit config supplied by the cache
 * manager. Every PUT also needs a valid atl_token query parameter; it loads the persisted audit
 * config entity from the active object service, changes one or two fields and saves the entity
 * back. Reads and writes therefore go through different objects. Retention windows are normalised
 * on both paths, so these endpoints never store or report HISTORIC_FOREVER and use LAST_YEAR in
 * its place.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.ao.IJEMHAuditConfigEntityDef.RetentionSettings;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.InboundAuditingRetentionConfigBean;
import com.rentavan.jira.emh.rest.ui.model.RetentionConfigBean;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;

import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

/**
 * The JEMH REST interface - endpoint class for auditing configuration
 * 
 */
@Path ( "/auditing/config" )
@Produces ( MediaType.APPLICATION_JSON )

public class AuditingConfigResource extends AbstractJEMHResource {

	protected final static Logger LOG = Logger.getLogger(AuditingConfigResource.class);	
	
	// Persistence service that the PUT endpoints use to load and save the audit config entity; it
	// is also handed to the superclass.
	private final IJEMHActiveObjectService fAos;
	// Supplies the cached audit config that every GET endpoint reads from.
	private final IJEMHCacheManager fJEMHCacheManager;

	// The license manager is imported from the host application through @ComponentImport. The Jira
	// authentication context and permission managers are fetched from ComponentAccessor rather
	// than injected.
	public AuditingConfigResource(IJEMHActiveObjectService activeObjectService, 
			JEMHDataService data, 
			JiraDataAccessor jda, 
			@ComponentImport PluginLicenseManager plm, 
			IJEMHVelocityManager velocityManager,
			IJEMHCacheManager cacheManager) {	
		super(activeObjectService, data, jda, ComponentAccessor.getJiraAuthenticationContext(), 
				ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm, 
				velocityManager);
		this.fAos = activeObjectService;
		this.fJEMHCacheManager = cacheManager;
	}

	// Reports the inbound auditing switch as a JSON object with a single "enabled" key, for
	// example {"enabled":true}.
	@GET
	@Path("inbound/enabled")
	@Produces( MediaType.APPLICATION_JSON )	
	@RequiresXsrfCheck	
	public Response getInboundStatus() {

		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		IJEMHCachedAuditConfig auditingConfig = this.fJEMHCacheManager.getCachedAuditConfig();
		
		HashMap<String, Boolean> data = new HashMap<String, Boolean>();
		data.put("enabled", auditingConfig.getAuditingEnabled());
		
		return Response.ok(data).build();
	}

	// Sets the inbound auditing switch. A missing body gives 400 before any entity is loaded, and
	// the entity is saved only after the flag has been changed.
	@PUT
	@Path("inbound/enabled")
	@Consumes( MediaType.APPLICATION_JSON )
	@RequiresXsrfCheck	
	public Response putInboundStatus(EnablementBean data, @QueryParam("atl_token") String atlToken) {
		// Writes need the user to pass isAuthorized and the atl_token query value to pass
		// isTokenValid; failing either check gives 401 with no body.
		if(!(isAuthorized() && isTokenValid(atlToken))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		if(data==null)
			return Response.status(Status.BAD_REQUEST).build();

		JEMHAuditConfigEntity auditingConfig = this.fAos.getAuditConfigEntity();
		auditingConfig.setAuditingEnabled(data.isEnabled());
		
		this.fAos.saveAuditConfigEntity(auditingConfig);
		return Response.ok().build();
	}


	// Stores the export format as a boolean. A selection equal to "eml", ignoring case, turns
	// export-as-EML on, and any other value turns it off. For example, "EML" stores true, while
	// "txt" or "pdf" stores false, which the GET then reports as "txt".
	@PUT
	@Path("inbound/export/preference")
	@Produces( MediaType.APPLICATION_JSON )	
	@Consumes( MediaType.APPLICATION_JSON )
	@RequiresXsrfCheck	
	public Response putExportPreference(SelectionBean data, @QueryParam("atl_token") String atlToken) {
		if(!(isAuthorized() && isTokenValid(atlToken))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		if(data==null)
			return Response.status(Status.BAD_REQUEST).build();

		JEMHAuditConfigEntity auditingConfig = this.fAos.getAuditConfigEntity();
		auditingConfig.setExportAsEml(data.getSelection().equalsIgnoreCase("eml"));
		this.fAos.saveAuditConfigEntity(auditingConfig);

		return Response.ok().build();
	}

	// Maps the stored boolean back to one of two strings, "eml" when true and "txt" when false.
	@GET
	@Path("inbound/export/preference")
	@Produces( MediaType.APPLICATION_JSON )
	@RequiresXsrfCheck	
	public Response getExportPreference() {

		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig();

		SelectionBean preferenceBean = new SelectionBean();
		preferenceBean.setSelection(auditConfig.isExportAsEml() ? "eml" : "txt");

		return Response.ok(preferenceBean).build();
	}
	
	// Reports the profile auditing flag wrapped in an EnablementBean.
	@GET
	@Path("profileAuditing/enabled")
	@Produces( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response getProfileAuditingStatus() {

		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig();

		EnablementBean enablementBean = new EnablementBean();
		enablementBean.setEnabled(auditConfig.isProfileAuditingEnabled());

		return Response.ok(enablementBean).build();
	}

	// Changes only the profile auditing flag. The other fields of the loaded entity are saved
	// unchanged.
	@PUT
	@Path("profileAuditing/enabled")
	@Consumes( MediaType.APPLICATION_JSON )
	@RequiresXsrfCheck	
	public Response putProfileAuditingEnabled(EnablementBean enablementBean, @QueryParam("atl_token") String atlToken) {

		if(!(isAuthorized() && isTokenValid(atlToken))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		JEMHAuditConfigEntity auditEventEntity = this.fAos.getAuditConfigEntity();

		auditEventEntity.setProfileAuditingEnabled(enablementBean.isEnabled());
		this.fAos.saveAuditConfigEntity(auditEventEntity);

		return Response.ok().build();
	}

	// Reports the notification-source auditing flag wrapped in an EnablementBean.
	@GET
	@Path("notificationsources/enabled")
	@Produces( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response getEventAuditingStatus() {

		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig();

		EnablementBean enablementBean = new EnablementBean();
		enablementBean.setEnabled(auditConfig.isNotifSourceAuditEnabled());

		return Response.ok(enablementBean).build();
	}

	// Changes only the notification-source auditing flag, then saves the whole entity.
	@PUT
	@Path("notificationsources/enabled")
	@Consumes( MediaType.APPLICATION_JSON )
	@RequiresXsrfCheck	
	public Response putNotificationSourceAuditingEnabled(EnablementBean enablementBean, @QueryParam("atl_token") String atlToken) {

		if(!(isAuthorized() && isTokenValid(atlToken))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		JEMHAuditConfigEntity auditEventEntity = this.fAos.getAuditConfigEntity();

		auditEventEntity.setNotifSourceAuditEnabled(enablementBean.isEnabled());
		this.fAos.saveAuditConfigEntity(auditEventEntity);

		return Response.ok().build();
	}	
	
	/* **************************************
	 *   	Usage history
	 ****************************************/
	
	
	@GET
	@Path("usagehistory/enabled")
	@Produces( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response getUsageHistoryStatus() {

		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		// Usage history is read from the same cached audit config as the other switches.
		IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig();

		EnablementBean enablementBean = new EnablementBean();
		enablementBean.setEnabled(auditConfig.isUsageHistoryEnabled());

		return Response.ok(enablementBean).build();
	}

	// Changes only the usage history flag, then saves the whole entity.
	@PUT
	@Path("usagehistory/enabled")
	@Consumes( MediaType.APPLICATION_JSON )
	@RequiresXsrfCheck	
	public Response putUsageHistoryEnabled(EnablementBean enablementBean, @QueryParam("atl_token") String atlToken) {

		if(!(isAuthorized() && isTokenValid(atlToken))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		JEMHAuditConfigEntity auditEventEntity = this.fAos.getAuditConfigEntity();

		auditEventEntity.setUsageHistoryEnabled(enablementBean.isEnabled());
		this.fAos.saveAuditConfigEntity(auditEventEntity);

		return Response.ok().build();
	}	

	// Returns the notification-source retention window. If the cached value is null, or matches
	// HISTORIC_FOREVER ignoring case, the serialisation string of LAST_YEAR is returned instead,
	// so the client never sees an unset or forever window.
	@GET
	@Path("notificationsources/retention")
	@Produces( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response getNotificationSourceAuditRetentionConfig() {

		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig();

		String retentionWindow = auditConfig.getNotifSourceRetentionWindow();

		RetentionConfigBean configBean = new RetentionConfigBean();

		if(retentionWindow == null || 
				retentionWindow.equalsIgnoreCase(RetentionSettings.HISTORIC_FOREVER.getSerialisationString())) {
			retentionWindow = RetentionSettings.LAST_YEAR.getSerialisationString();
		}

		configBean.setRetentionWindow(retentionWindow);
		return Response.ok(configBean).build();		
	}

	// Applies the same substitution on write, so a request for HISTORIC_FOREVER is saved as
	// LAST_YEAR. Any other string is stored as sent, with no further check against
	// RetentionSettings.
	@PUT
	@Path("notificationsources/retention")
	@Consumes( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response putNotificationSourceAuditRetentionConfig(RetentionConfigBean configBean, @QueryParam("atl_token") String atlToken)
	{
		if(!(isAuthorized() && isTokenValid(atlToken))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		String retentionWindow = configBean.getRetentionWindow();

		JEMHAuditConfigEntity auditConfigEntity = this.fAos.getAuditConfigEntity();
		if (retentionWindow.equalsIgnoreCase(RetentionSettings.HISTORIC_FOREVER.getSerialisationString())) {
			retentionWindow = RetentionSettings.LAST_YEAR.getSerialisationString();
		}
		auditConfigEntity.setNotifSourceRetentionWindow(retentionWindow);
		this.fAos.saveAuditConfigEntity(auditConfigEntity);

		return Response.ok().build();
	}

	/* ************************************************************
	 * inbound retention
	 * ************************************************************ */

	@GET
	@Path("inbound/retention")
	@Produces( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response getInboundRetentionConfig() {

		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig();

		// Builds the bean from the cached config with fromAuditConfig. Its retention window is
		// then overwritten below with the normalised auto-delete range.
		InboundAuditingRetentionConfigBean configBean = InboundAuditingRetentionConfigBean.fromAuditConfig(auditConfig);
		
		String retentionWindow = auditConfig.getAutoDeleteRange();

		if(retentionWindow == null || 
				retentionWindow.equalsIgnoreCase(RetentionSettings.HISTORIC_FOREVER.getSerialisationString())) {
			retentionWindow = RetentionSettings.LAST_YEAR.getSerialisationString();
		}
		
		configBean.setRetentionWindow(retentionWindow);
		return Response.ok(configBean).build();
	}

	// Writes the retention window into the entity's auto-delete range and stores the auto-purge
	// flag, both in one save.
	@PUT
	@Path("inbound/retention")
	@Consumes( MediaType.APPLICATION_JSON )
	@RequiresXsrfCheck
	public Response putInboundRetentionConfig(InboundAuditingRetentionConfigBean configBean, @QueryParam("atl_token") String atlToken)
	{
		if(!(isAuthorized() && isTokenValid(atlToken))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		JEMHAuditConfigEntity auditConfigEntity = this.fAos.getAuditConfigEntity();

		// Uses the same HISTORIC_FOREVER to LAST_YEAR rule as the notification-source and profile
		// retention writes.
		String retentionWindow = configBean.getRetentionWindow();
		if (retentionWindow.equalsIgnoreCase(RetentionSettings.HISTORIC_FOREVER.getSerialisationString())) {
			retentionWindow = RetentionSettings.LAST_YEAR.getSerialisationString();
		}
		auditConfigEntity.setAutoDeleteRange(retentionWindow);
				
		auditConfigEntity.setAutoPurgeSuccesses(configBean.isAutoPurgeSuccesses());
		
		
		this.fAos.saveAuditConfigEntity(auditConfigEntity);

		return Response.ok().build();
	}	

	
	// Returns the auto-purge flag as a bare JSON boolean rather than a wrapped object. The flag is
	// read through the same fromAuditConfig bean that the inbound retention GET builds.
	@GET
	@Path("inbound/purge")
	@Produces( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response getInboundAutoPurgeConfigValue() {

		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig();
		InboundAuditingRetentionConfigBean configBean = InboundAuditingRetentionConfigBean.fromAuditConfig(auditConfig);
		boolean isAutoPurge = configBean.isAutoPurgeSuccesses();

		return Response.ok(isAutoPurge).build();
	}	
	
	
	/* ***************************
	 * Get the retention config
	 ******************************/
	@GET
	@Path("profile/retention")
	@Produces( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response getProfileAuditingRetentionConfig() {
	
		if(!isAuthorized()) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		// Profile retention follows the same rule as the other retention GETs: a null or
		// HISTORIC_FOREVER value is reported as LAST_YEAR.
		IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig();
		
		RetentionConfigBean configBean = new RetentionConfigBean();

		String retentionWindow = auditConfig.getProfileAuditRetentionWindow();
		
		if(retentionWindow == null || 
				retentionWindow.equalsIgnoreCase(RetentionSettings.HISTORIC_FOREVER.getSerialisationString())) {
			retentionWindow = RetentionSettings.LAST_YEAR.getSerialisationString();
		}
		
		configBean.setRetentionWindow(retentionWindow);
		return Response.ok(configBean).build();		
	}


	// Saves the profile audit retention window, storing HISTORIC_FOREVER as LAST_YEAR like the
	// other retention writes.
	@PUT
	@Path("profile/retention")
	@Consumes( MediaType.APPLICATION_JSON ) 
	@RequiresXsrfCheck
	public Response putProfileAuditingRetentionConfig(RetentionConfigBean configBean, @QueryParam("atl_token") String atlToken)
	{
		if(!(isAuthorized() && isTokenValid(atlToken))) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		JEMHAuditConfigEntity auditConfigEntity = this.fAos.getAuditConfigEntity();

		String retentionWindow = configBean.getRetentionWindow();
		if (retentionWindow.equalsIgnoreCase(RetentionSettings.HISTORIC_FOREVER.getSerialisationString())) {
			retentionWindow = RetentionSettings.LAST_YEAR.getSerialisationString();
		}
		auditConfigEntity.setProfileAuditRetentionWindow(retentionWindow);
		this.fAos.saveAuditConfigEntity(auditConfigEntity);

		return Response.ok().build();
	}	


}
