/*
 * Provides REST endpoints that let a project admin or a system/Jira admin add blocklist rules to a
 * Jira project, and check whether a string is a valid URL or regular expression. A rule can match
 * the email subject by regexp, a URL by regexp, a minimum size plus content type, or the
 * fingerprint of an uploaded file. Each create endpoint looks the project up by key, checks
 * permission, hands the values to ITBlacklistingManager, and reports a null result as an
 * ErrorResponseBean inside a 200 response. The attachment endpoint gets the first uploaded part
 * through getFile and streams it to the manager. Afterwards it closes the stream and deletes the
 * temporary item if either was obtained.
 */
package com.rentavan.jira.emh.rest.project.blacklisting;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.integration.ITBlacklistingManager;
import com.rentavan.jira.emh.api.integration.beans.BlacklistFingerprintBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistSizeBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistSubjectBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistUrlBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.auditing.EnablementBean;
import com.rentavan.jira.emh.rest.ui.auditing.ErrorResponseBean;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

@Path("/project/blacklisting")
public class ProjectBlacklistingResource extends AbstractJEMHResource {
	private static final Logger LOG = Logger.getLogger(ProjectBlacklistingResource.class);
	/**
	 * Fallback threshold passed to createBlacklistSize when the projectIgnoreBelowSize form value
	 * is null or empty.
	 */
	private static final int ATTACHMENT_MINIMUM_SIZE = 1024;
	private final ProjectManager fProjectManager;
	private final ITBlacklistingManager fItBlacklistingManager;
	private final ProfileService fProfileService;

	public ProjectBlacklistingResource(IJEMHActiveObjectService activeObjectService, JEMHDataService data,
			JiraDataAccessor jda, JiraAuthenticationContext authenticationContext,
			GlobalPermissionManager globalPermissionManager,
			PermissionManager issuePermissionManager, PluginLicenseManager plm,
			IJEMHVelocityManager velocityManager,
			ITBlacklistingManager itBlacklistingManager,
			@ComponentImport ProjectManager projectManager,
			ProfileService profileService
	) {
		super(activeObjectService, data, jda, authenticationContext, globalPermissionManager, issuePermissionManager,
				plm, velocityManager);
		fProjectManager = projectManager;
		fItBlacklistingManager = itBlacklistingManager;
		fProfileService = profileService;
	}

	@POST
	@Path("/createBySubject")
	@RequiresXsrfCheck
	public Response createBlacklistingBySubject(
			@FormParam("projectKey") String projectKey,
			@FormParam("subjectRegexp") String subjectRegexp,
			@FormParam("atl_token") String atl_token) {
		// A 200 with no entity is the success reply, kept unless creation returns null.
		Response response = Response.ok().build();
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		// Either permission is enough; without one the caller gets 401 with no body and the
		// manager is never called.
		if (isProjectAdmin(project) || isSystemOrJiraAdmin()) {
			String message = "";
			BlacklistSubjectBean blacklistSubjectBean = fItBlacklistingManager.createBlacklistSubject(subjectRegexp, project);
			if (blacklistSubjectBean == null) {
				message = "Could not create a blocklist by email subject in database.";
				LOG.error(message);
				// Failure still goes out as HTTP 200, with the 204 code only inside the bean, so
				// clients must read the body to detect it.
				ErrorResponseBean errorResponseBean = new ErrorResponseBean(Response.Status.NO_CONTENT.getStatusCode(),
						message, null);
				response = Response.ok().entity(errorResponseBean).build();
			}
		} else {
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		return response;
	}

	@POST
	@Path("/createByUrl")
	@RequiresXsrfCheck
	public Response createBlacklistingByUrl(
			@FormParam("projectKey") String projectKey,
			@FormParam("urlRegexp") String urlRegexp,
			@FormParam("atl_token") String atl_token) {
		Response response = Response.ok().build();
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		if (isProjectAdmin(project) || isSystemOrJiraAdmin()) {
			String message = "";
			// A null bean from the manager is the only failure signal checked here; the reply
			// follows the same 200-with-error-bean pattern as the subject endpoint.
			BlacklistUrlBean blacklistUrlBean = fItBlacklistingManager.createBlacklistURL(urlRegexp, project);
			if (blacklistUrlBean == null) {
				message = "Could not create a blocklist by url in database.";
				LOG.error(message);
				ErrorResponseBean errorResponseBean = new ErrorResponseBean(Response.Status.NO_CONTENT.getStatusCode(),
						message, null);
				response = Response.ok().entity(errorResponseBean).build();
			}
		} else {
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		return response;
	}

	@POST
	@Path("/createBySizeAndMimeType")
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
	public Response createBlacklistingBySizeAndMimeType(
			@FormParam("projectKey") String projectKey,
			@FormParam("projectIgnoreBelowSize") String ignoreBelowSize,
			@FormParam("contentType") String contentType,
			@FormParam("atl_token") String atl_token) {
		Response response = Response.ok().build();
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		if (isProjectAdmin(project) || isSystemOrJiraAdmin()) {
			String message = "";
			int minimumSize;
			try {
				// Worked cases: null or "" gives 1024, "2048" gives 2048, and "2k" throws. A throw
				// returns 400 with a plain-text message before the manager is called.
				minimumSize = StringUtils.isEmpty(ignoreBelowSize) ? ATTACHMENT_MINIMUM_SIZE : Integer.parseInt(ignoreBelowSize);
			} catch (NumberFormatException ex) {
				message = "Invalid size value: " + ignoreBelowSize;
				LOG.error(message);
				return Response.status(Response.Status.BAD_REQUEST).entity(message).build();
			}
			// contentType is passed through unchecked, so it may be null or empty.
			BlacklistSizeBean blacklistSizeBean = fItBlacklistingManager.createBlacklistSize(minimumSize, contentType, project);
			if (blacklistSizeBean == null) {
				message = "Could not create a blocklist by size and mime type in database.";
				LOG.error(message);
				ErrorResponseBean errorResponseBean = new ErrorResponseBean(Response.Status.NO_CONTENT.getStatusCode(),
						message, null);
				response = Response.ok().entity(errorResponseBean).build();
			}
		} else {
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		return response;
	}

	@POST
	@Path("/createByAttachment")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
	public Response createBlacklistingAttachment(@Context HttpServletRequest req,
			@QueryParam("projectKey") String projectKey,
			@QueryParam("blacklistDescription") String description,
			@QueryParam("atl_token") String atl_token) {
		Response response = Response.ok().build();
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		if (isProjectAdmin(project) || isSystemOrJiraAdmin()) {
			String message = "";
			// Both are declared outside the try so the finally block can close and delete whatever
			// was obtained, even after an exception.
			DiskFileItem diskFileItem = null;
			InputStream inputStream = null;
			try {
				// Null means the request was not multipart, had no parts, or its first part was a
				// form field; all of these become 400 below.
				diskFileItem = getFile(req);
				if (diskFileItem != null) {
					inputStream = diskFileItem.getInputStream();
					// Only a null result is treated as failure; the file name and content type
					// come from the uploaded part, not from query parameters.
					BlacklistFingerprintBean fingerprintBean = fItBlacklistingManager.createBlacklistFingerprint(inputStream,
							diskFileItem.getName(),
							diskFileItem.getContentType(),
							description, project);
					if (fingerprintBean == null) {
						message = "Could not create a blocklist by fingerprint in database.";
						LOG.error(message);
						ErrorResponseBean errorResponseBean = new ErrorResponseBean(Response.Status.NO_CONTENT.getStatusCode(),
								message, null);
						response = Response.ok().entity(errorResponseBean).build();
					}
				} else {
					message = "Provided file for attachment upload was null";
					response = Response.status(Response.Status.BAD_REQUEST).entity(message).build();
					LOG.error(message);
				}
			} catch (FileUploadException | IOException ex) {
				message = "Cannot write uploaded file to disk: " + ex.getLocalizedMessage();
				LOG.error(message, ex);
				response = Response.status(Response.Status.BAD_REQUEST).entity(message).build();
			} catch (NoSuchAlgorithmException ex) {
				message = "Algorithm is requested but is not available in the environment. : " + ex.getLocalizedMessage();
				LOG.error(message, ex);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
			} finally {
				// The stream is closed before delete() removes the item's stored content; a close
				// failure is only logged, so cleanup continues.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ex) {
						LOG.warn("Could not close uploaded file stream", ex);
					}
				}
				if (diskFileItem != null) {
					diskFileItem.delete();
				}
			}
		} else {
			// Returns straight away, so no upload parsing or cleanup happens for unauthorised
			// callers.
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		return response;
	}

	@GET
	@RequiresXsrfCheck
	@Path("/validate/imageUrl")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({"text/plain", "application/x-www-form-urlencoded"})
	public Response validateImageUrl(@QueryParam("projectKey") String projectKey,
			@QueryParam("imgUrl") String urlRegexp,
			@QueryParam("atl_token") String atl_token) {
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		Response result;
		if (isProjectAdmin(project) || isSystemOrJiraAdmin()) {
			// Valid means non-empty and accepted by either the URL check or the regexp check. An
			// empty or null value gives false without calling ProfileService.
			boolean isValid = StringUtils.isNotEmpty(urlRegexp) && (fProfileService.isValidURL(urlRegexp) || fProfileService.isValidRegExp(urlRegexp));
			result = Response.ok().entity(new EnablementBean(isValid)).build();
		} else {
			result = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		return result;
	}

	/**
	 * Parses the multipart body and returns only the first part, and only when it is a file part;
	 * any later parts are ignored.
	 */
	private DiskFileItem getFile(HttpServletRequest request) throws FileUploadException {
		DiskFileItem diskFileItem = null;
		if (ServletFileUpload.isMultipartContent(request)) {
			ServletFileUpload servletFileUpload = new ServletFileUpload(new DiskFileItemFactory());
			HttpSession session = request.getSession();
			if (session == null) {
				// Thrown as FileUploadException so the caller's catch turns it into a 400
				// response.
				throw new FileUploadException("HTTP session was found to be null");
			}

			List<FileItem> files = servletFileUpload.parseRequest(request);
			if (!CollectionUtils.isEmpty(files)) {
				FileItem fileItem = files.get(0); //only one file at a time.
				if (fileItem != null && !fileItem.isFormField()) {
					// The cast relies on DiskFileItemFactory creating DiskFileItem instances for
					// each part.
					diskFileItem = (DiskFileItem) fileItem;
				}
			}
		} else {
			// For a non-multipart request the method only logs and returns null, leaving the
			// caller to answer 400.
			LOG.error("Provided file for attachment upload was null ");
		}
		return diskFileItem;
	}
}
