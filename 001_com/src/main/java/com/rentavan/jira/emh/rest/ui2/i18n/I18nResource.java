/*
 * Serves the UI's translated strings as JSON. A GET on /ui2/i18n/load takes a locale query value,
 * builds a bundle key from it, and returns that bundle's key/value map from the message source
 * extension. Callers must pass the inherited isAuthorized check and the XSRF check.
 */
package com.rentavan.jira.emh.rest.ui2.i18n;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/ui2/i18n")
public class I18nResource extends AbstractJEMHResource {

	/**
	 * Source of the key/value maps; it is set once in the constructor and only read by
	 * getI18nResources.
	 */
	private final ResourceBundleMessageSourceExtension fResourceBundleMessageSourceExtension;

	/**
	 * Jira's authentication context and permission manager are looked up through ComponentAccessor
	 * and passed to the base class with the injected services.
	 */
	public I18nResource(final IJEMHActiveObjectService aos, final JEMHDataService data, final JiraDataAccessor jda,
			@ComponentImport final PluginLicenseManager plm,
			@ComponentImport final GlobalPermissionManager globalPermissionManager,
			final IJEMHVelocityManager velocityManager,
			final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension) {
		super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(), globalPermissionManager,
				ComponentAccessor.getPermissionManager(), plm, velocityManager);
		fResourceBundleMessageSourceExtension = resourceBundleMessageSourceExtension;
	}

	@GET
	@RequiresXsrfCheck
	@Path("/load")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getI18nResources(@QueryParam("locale") final String locale) {
		Response response;

		// Unauthorized callers get a bare 401 with no body, and no bundle is read for them.
		if (!isAuthorized()) {
			response = Response.status(Response.Status.UNAUTHORIZED).build();

		} else {
			// The locale is used as given, with no check: de_DE gives the key de_DE_ui2, and a
			// missing parameter gives null_ui2 through string concatenation.
			final String bundleKey = locale + "_ui2";
			final Map<String, String> i18nProperties = fResourceBundleMessageSourceExtension.getKeyValues(bundleKey);

			response = Response.status(Response.Status.OK).entity(i18nProperties).build();
		}
		return response;
	}
}
