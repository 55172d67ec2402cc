/*
 * Reports whether any profiles exist. A GET on /welcome/anyExistingProfiles returns true or false
 * in the response body, based on the profile count held by the cache manager. Callers must pass
 * the inherited isAuthorized check and the XSRF check.
 */
package com.rentavan.jira.emh.rest.ui2.welcome;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("/welcome")
public class WelcomeResource extends AbstractJEMHResource {

	private final IJEMHActiveObjectService fAos;
	/**
	 * Supplies the profile count that is read on each authorized request.
	 */
	private final IJEMHCacheManager fCacheManager;

	public WelcomeResource(final IJEMHActiveObjectService aos, final JEMHDataService data, final JiraDataAccessor jda,
			@ComponentImport final PluginLicenseManager plm,
			@ComponentImport final GlobalPermissionManager globalPermissionManager,
			final IJEMHVelocityManager velocityManager, final IJEMHCacheManager cacheManager) {
		super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(), globalPermissionManager,
				ComponentAccessor.getPermissionManager(), plm, velocityManager);
		fAos = aos;
		fCacheManager = cacheManager;
	}

	@GET
	@Path("/anyExistingProfiles")
	@RequiresXsrfCheck
	public Response anyExistingProfiles(@QueryParam("atl_token") final String atl_token) {
		if (!isAuthorized()) {
			// Returns early with a bare 401, so the cache manager is not consulted for
			// unauthorized callers.
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		final int profileCount = fCacheManager.getProfileCount();

		Response response;

		// Any positive count, such as 1 or 5, gives true. A count of 0 gives false, and so would a
		// negative value.
		if (profileCount > 0) {
			response = Response.ok(Boolean.valueOf(true)).build();
		} else {
			response = Response.ok(Boolean.valueOf(false)).build();
		}
		return response;
	}

}
