/*
 * Binds a REST resource to the "cull" path that, as written, declares no request methods. It only
 * passes its injected services up to AbstractJEMHResource. That class builds the shared support
 * helper and keeps the authentication, permission and XSRF token components that subclasses use
 * for access checks.
 */
package com.rentavan.jira.emh.rest;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import javax.ws.rs.Path;

@Path("/cull")
public class CullerResource extends AbstractJEMHResource
{

    public CullerResource(IJEMHActiveObjectService aos,
                          JEMHDataService data,
                          JiraDataAccessor jda,
                          JiraAuthenticationContext authenticationContext,
                          GlobalPermissionManager globalPermissionManager,
                          PermissionManager issuePermissionManager,
                          PluginLicenseManager plm,
                          IJEMHVelocityManager velocityManager) {
        // The arguments must stay in the order the superclass constructor declares them.
        super(aos, data, jda, authenticationContext, globalPermissionManager, issuePermissionManager, plm, velocityManager);
    }

}
