/*
 * Exposes a REST endpoint that takes a Directive Set file as a multipart form post, limited to
 * callers who pass the base class's system-or-Jira-admin check. The constructor hands its services
 * to the shared resource base class and builds its own import/export helper from the same
 * services. The upload method checks the caller first, then passes the whole request to that
 * helper. On success it redirects to the JEMH event listener admin page, built from the
 * application's absolute base URL. A FileUploadException from the helper becomes a 400 response,
 * and a request without multipart content is rejected by throwing.
 */
package com.rentavan.jira.emh.rest.ui.directiveset;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.DirectiveSetBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHImportExportHelper;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * JIRA REST resource for importing Directive sets.
 */
@Path("/directiveset")
@Produces("text/plain")
public class DirectiveSetResource extends AbstractJEMHResource {

	private static final Logger LOG = Logger.getLogger(DirectiveSetResource.class);

	private final JiraAuthenticationContext fJac;

	/**
	 * Built in the constructor rather than injected; importDirectiveSet hands it the raw request
	 * to do the import.
	 */
	private final IJEMHImportExportHelper fImpExpHelper;

	/**
	 * SAL properties, used here only to get the absolute base URL for the redirect.
	 */
	private final ApplicationProperties fApplicationProperties;

	/**
	 * Sole constructor.
	 */
	public DirectiveSetResource(final IJEMHActiveObjectService aos, final JEMHDataService data,
			final JiraDataAccessor jda, @ComponentImport final JiraAuthenticationContext jac,
			@ComponentImport final PluginLicenseManager plm, final IJEMHVelocityManager velocityManager,
			final JemhStaticAccessor jemhAccessor, ApplicationProperties applicationProperties) {

		// Both permission managers come from ComponentAccessor, not from the constructor
		// arguments.
		super(aos, data, jda, jac, ComponentAccessor.getGlobalPermissionManager(),
				ComponentAccessor.getPermissionManager(), plm, velocityManager);

		fJac = jac;

		// The helper takes its velocity manager from the static accessor, not from the
		// velocityManager argument passed to the superclass.
		fImpExpHelper = new ImportExportHelper(aos, data, jda, plm, jemhAccessor.getVelocityManager());

		fApplicationProperties = applicationProperties;
	}

	/**
	 * Import a XML formatted Directive Set file.
	 * <p>
	 * Refer {@link ImportExportHelper#importDirectiveSet(HttpServletRequest, List)}
	 * 
	 * @param hsr multipart request carrying the Directive Set file
	 * @return redirect to the JEMH event listener admin page, UNAUTHORIZED for non-admins, or
	 *         BAD_REQUEST if the import fails.
	 * @throws FileUploadException if the request is not multipart content
	 */
	@POST
	@Path("/import")
	@Consumes(value = { MediaType.MULTIPART_FORM_DATA })
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresXsrfCheck
	public Response importDirectiveSet(@Context final HttpServletRequest hsr) throws FileUploadException {

		// The admin check runs before anything reads the request body, so a refused caller gets a
		// bodiless 401 and the upload is never parsed.
		if (!isSystemOrJiraAdmin()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for access:");

		final List<DirectiveSetBean> importResults = new ArrayList<DirectiveSetBean>();

		// The commons-fileupload check looks at the request's content type, so this branch is
		// chosen before any parsing happens.
		if (ServletFileUpload.isMultipartContent(hsr)) {

			try {
				// Import failures are logged and reported to the caller with an error status.
				fImpExpHelper.importDirectiveSet(hsr, importResults);
			} catch (FileUploadException fue) {
				LOG.error("Error importing DirectiveSet file", fue);
				return Response.status(Status.BAD_REQUEST).entity("Error importing DirectiveSet file").build();
			}
			URI uri = null;
			try {
				// The ABSOLUTE URL mode makes the Location header a full URL rather than a
				// context-relative path.
				uri = new URI(
						(fApplicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/secure/admin/jemh/JEMHEventListener.jspa"));
			} catch (URISyntaxException e) {
				LOG.error("Unable to redirect with URI", e);
			}
			// A temporary redirect is a 307 response that sends the client on to the admin page
			// after a successful import.
			return Response.temporaryRedirect(uri).build();

		} else {
			// A non-multipart request is reported by throwing, which leaves the response status to
			// the JAX-RS exception handling rather than to this method.
			throw new FileUploadException("Request does not contain multipart content");
		}

	}

}
