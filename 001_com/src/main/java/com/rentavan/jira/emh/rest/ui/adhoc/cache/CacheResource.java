/*
 * A REST resource mounted at /diagnostic/cache that adds no request methods of its own. Its
 * constructor only passes the injected services on to AbstractJEMHResource. The permission manager
 * is the one exception: it is fetched from ComponentAccessor instead of being injected.
 */
package com.rentavan.jira.emh.rest.ui.adhoc.cache;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import javax.ws.rs.Path;

@Path("/diagnostic/cache")
public class CacheResource extends AbstractJEMHResource
{
	
	
	public CacheResource(IJEMHActiveObjectService aos, JEMHDataService data, JiraDataAccessor jda,
			@ComponentImport JiraAuthenticationContext authenticationContext,
			@ComponentImport GlobalPermissionManager regularGlobalPermissionManager,
			IJEMHCacheManager jemhCacheManager,
			@ComponentImport PluginLicenseManager plm,
			IJEMHVelocityManager velocityManager) {
		
		// The sixth argument is looked up when the resource is constructed, not injected, so it is
		// resolved wherever the container builds this resource.
		super(aos, data, jda, authenticationContext, regularGlobalPermissionManager, ComponentAccessor.getPermissionManager(), plm,
				velocityManager);
	}

	
	

}
