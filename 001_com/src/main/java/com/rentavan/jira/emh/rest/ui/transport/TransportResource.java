/*
 * Answers a GET request with the stored configurations of one transport provider, and only a user
 * holding the global system-admin permission gets them. The constructor keeps the authentication
 * context and the global permission manager for that check. It also builds a module factory over
 * the plugin accessor, which supplies the installed transport providers. The handler walks the
 * provider list for a key equal to the path segment, then wraps that provider's key, template
 * needs and configurations into a bean sent back as JSON.
 */
package com.rentavan.jira.emh.rest.ui.transport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.TransportConfigWrapperBean;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.Iterator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/transport")
public class TransportResource extends AbstractJEMHResource {
	private static final Logger LOG = Logger.getLogger(TransportResource.class);

	private JiraAuthenticationContext fJac;
	private JEMHModuleFactory fModuleFactory;
	private GlobalPermissionManager fGlobalPermissionManager;

	public TransportResource(IJEMHActiveObjectService aos, JEMHDataService data, JiraDataAccessor jda,
			@ComponentImport PluginLicenseManager plm,
			@ComponentImport JiraAuthenticationContext authenticationContext,
			@ComponentImport GlobalPermissionManager globalPermissionManager,
			@ComponentImport PermissionManager permissionManager,
			IJEMHVelocityManager velocityManager) {

		super(aos, data, jda, authenticationContext, globalPermissionManager, permissionManager, plm, velocityManager);
		fJac = authenticationContext;
		fGlobalPermissionManager = globalPermissionManager;
		// The factory is built once per resource instance, but each request calls
		// getTransportProviders on it again, so this class holds no list of providers.
		fModuleFactory = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());

	}

	@GET
	@Path("/config/list/{transportKey}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response getTransportConfigs(@PathParam("transportKey") String transportKey) {
		LOG.info("PING: transportKey=" + transportKey);

		Response ret = null;
		// check permissions
		ApplicationUser user = fJac.getLoggedInUser();
		// Only SYSTEM_ADMIN passes here. A user with plain Jira administrator rights still gets
		// 401 Unauthorized with an empty body.
		boolean isSystemAdmin = fGlobalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);

		if (!isSystemAdmin) {
			ret = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		} else if (transportKey == null || transportKey.length() <= 0) {// if
																		// trans
																		// key
																		// is
																		// null
			ret = Response.noContent().build();

		} else {

			// Reached only by a system admin with a non-empty key; an empty key gets 204 No
			// Content instead.
			List<IJEMHTransportProvider> providers = fModuleFactory.getTransportProviders();
			IJEMHTransportProvider aTransportProvider = null;
			IJEMHTransportProvider matchedTransport = null;
			if (!providers.isEmpty()) {
				Iterator<IJEMHTransportProvider> iterator = providers.iterator();
				while (iterator.hasNext()) {
					aTransportProvider = iterator.next();
					String key = aTransportProvider.getKey();
					LOG.info("Found transport: " + key);
					// The comparison is exact and case-sensitive, and the loop stops at the first
					// provider whose key matches.
					if (key.equals(transportKey)) {
						LOG.info("Matched transport: " + key);
						matchedTransport = aTransportProvider;
						break;
					}
				}
			}

			if (matchedTransport != null) {
				List<TransportConfigWrapper> allConfigs = matchedTransport.getAllConfigs();

				TransportConfigWrapperBean wrapper = new TransportConfigWrapperBean();
				wrapper.setTransportKey(matchedTransport.getKey());
				wrapper.setUseSubject(matchedTransport.needsSubjectTemplate());
				// Content is flagged as used when the provider needs either an HTML or a
				// plain-text body; a provider that needs only a text template still gets
				// useContent true.
				wrapper.setUseContent(
						matchedTransport.needsHtmlTemplate() || matchedTransport.needsTextTemplate() ? true : false);
				wrapper.setConfigurations(allConfigs);

				ret = Response.ok(wrapper).build();
			}
		}

		return ret;

	}
}
