/*
 * Reads and saves the add-on's feature enablement settings over REST. GET takes the current bean
 * from the cache manager, and PUT hands a client-supplied bean to the active object service to
 * store. Both check isAuthorized first and return 401 on failure. Each answers 304 when there is
 * no bean to return or save.
 */
package com.rentavan.jira.emh.rest.ui2.features;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/features")
public class FeaturesResource  extends AbstractJEMHResource {

	/**
	 * Storage service that PUT writes the enablement bean to.
	 */
	private final IJEMHActiveObjectService fAos;
	/**
	 * Source of the enablement bean that GET returns.
	 */
	private final IJEMHCacheManager fCacheManager;
	
	public FeaturesResource(IJEMHActiveObjectService aos,
							JEMHDataService data,
							JiraDataAccessor jda,
							@ComponentImport PluginLicenseManager plm,
							@ComponentImport GlobalPermissionManager globalPermissionManager,
							IJEMHVelocityManager velocityManager,
							IJEMHCacheManager cacheManager)
	{
		super(	aos,
				data,
				jda,
				ComponentAccessor.getJiraAuthenticationContext(),
				globalPermissionManager,
				ComponentAccessor.getPermissionManager(),
				plm,
				velocityManager);
		this.fAos = aos;
		this.fCacheManager = cacheManager;
	}
	
	@GET
    @Path("/getFeatures")
    @RequiresXsrfCheck
    public Response getFeatures() {
		if ( !isAuthorized() ) {
    		return Response.status(Response.Status.UNAUTHORIZED).build();
    	}
    	
		// 304 stands when the cache manager has no enablement bean.
		Response response = Response.notModified().build();
		
		FeatureEnablementBean enabledFeatures = fCacheManager.getFeatureEnablement();
		if ( enabledFeatures != null ) {
			response = Response.ok(enabledFeatures).build();
		}
		
		return response;
	}
	
	@PUT
    @Path("/setFeatures")
    @RequiresXsrfCheck
    public Response setFeatures( FeatureEnablementBean enabledFeatures ) {
		if ( !isAuthorized() ) {
    		return Response.status(Response.Status.UNAUTHORIZED).build();
    	}
		
		Response response = Response.notModified().build();
		
		// If the request body yields no bean, nothing is saved and the caller gets 304.
		if ( enabledFeatures != null ) {
			fAos.saveFeatureEnablement(enabledFeatures);
			// 200 carries no entity, so the saved settings are not echoed back.
			response = Response.ok().build();
		}
		
		return response;
	}
}
