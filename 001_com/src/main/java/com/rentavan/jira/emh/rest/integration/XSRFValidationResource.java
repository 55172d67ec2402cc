/*
 * Exposes one path under integration/xsrf for GET, POST, PUT and DELETE. Each is marked as
 * requiring an XSRF check and each hands its atl_token to a shared check. That check answers 200
 * on success, 401 when authorization fails and 412 when the token is invalid. POST reads the token
 * from a form field, while the other three read it from the query string.
 */
package com.rentavan.jira.emh.rest.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Resource that validates the XSRF token for each HTTP method.
 */
@Path("/integration/xsrf")
public class XSRFValidationResource extends AbstractJEMHResource {

	public XSRFValidationResource(IJEMHActiveObjectService aos, JEMHDataService data,
			JiraDataAccessor jda, @ComponentImport PluginLicenseManager plm,
			@ComponentImport GlobalPermissionManager globalPermissionManager,
			IJEMHVelocityManager velocityManager) {
		// Only forwards its collaborators, plus the authentication context and permission manager
		// from ComponentAccessor, to the superclass; the resource keeps no state of its own.
		super(aos, data, jda,
				ComponentAccessor.getJiraAuthenticationContext(),
				globalPermissionManager, ComponentAccessor
						.getPermissionManager(), plm, velocityManager);
	}

    @GET
    @RequiresXsrfCheck
    public Response getValidation(@QueryParam("atl_token") String atlToken) {
       return checkRequest(atlToken);
    }
	
    @POST
    @RequiresXsrfCheck
    @Consumes("application/x-www-form-urlencoded")
    public Response postValidation(@FormParam("atl_token") String atlToken) {
       return checkRequest(atlToken);
    }
    
    @PUT
    @RequiresXsrfCheck
    public Response putValidation(@QueryParam("atl_token") String atlToken) {
       return checkRequest(atlToken);
    }
    
    @DELETE
    @RequiresXsrfCheck
    public Response deleteValidation(@QueryParam("atl_token") String atlToken) {
       return checkRequest(atlToken);
    }
    
    /**
     * Both checks are evaluated on every call, and the token check comes second. A request that is
     * unauthorized and also carries an invalid token therefore gets 412 rather than 401.
     */
    private Response checkRequest(String atlToken) {
       Response response = Response.ok().build();
       
       if (!isAuthorized()) {
          response = Response.status(Status.UNAUTHORIZED).build();
       } 

       if (!isTokenValid(atlToken)) {
           response = Response.status(Status.PRECONDITION_FAILED).build();
       } 
       
       return response;
    }
}
