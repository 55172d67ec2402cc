/*
 * Serves static resources over REST: it returns a stored resource's inline content as plain text,
 * imports resources from an uploaded file, and creates a single resource from the first uploaded
 * file with optional image dimensions. Each endpoint first checks permissions through methods of
 * AbstractJEMHResource. The encode endpoint also lets admins of the resource's project read it.
 * Storage work is handed to the active object service and data service, an import/export helper
 * built in the constructor, and ITStaticResourceManager.
 */
package com.rentavan.jira.emh.rest.ui.staticresource;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.StaticResourcesBean;
import com.rentavan.jira.emh.api.integration.ITStaticResourceManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHImportExportHelper;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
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
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * REST resource mounted under /staticresource.
 */
@Path("/staticresource")
public class StaticResource extends AbstractJEMHResource {

    /**
     * Logger.
     */
    private static final Logger LOG = Logger.getLogger(StaticResource.class);

    private final JiraAuthenticationContext fJac;
    
    private final ApplicationProperties fApplicationProperties;

    /**
     * Built in the constructor from the same services passed to the base class; used only by the
     * import endpoint.
     */
    private final IJEMHImportExportHelper fImpExpHelper;

    private final IJEMHActiveObjectService fAo;

    private final ProjectManager fPm;

    private final JEMHDataService fData;

    private final ITStaticResourceManager fStaticResourceManager;

    @SuppressWarnings("PMD.ExcessiveParameterList")
    public StaticResource(final IJEMHActiveObjectService activeObjectService,
            final JEMHDataService data,
            final JiraDataAccessor jda,
            @ComponentImport JiraAuthenticationContext authenticationContext,
            @ComponentImport GlobalPermissionManager globalPermissionManager,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport PluginLicenseManager plm,
            final ApplicationProperties applicationProperties,
            IJEMHVelocityManager velocityManager,
            final ITStaticResourceManager staticResourceManager) {

        super(activeObjectService, data, jda, authenticationContext, globalPermissionManager, permissionManager, plm, velocityManager);
        fAo = activeObjectService;
        // Project manager and authentication context are taken from ComponentAccessor rather than
        // from the injected parameters.
        fPm = ComponentAccessor.getProjectManager();
        fData = data;
        fJac = ComponentAccessor.getJiraAuthenticationContext();
        fApplicationProperties = applicationProperties;
        fImpExpHelper
                = new ImportExportHelper(activeObjectService, data, jda, plm, velocityManager);

        fStaticResourceManager = staticResourceManager;
    }

    /**
     * Returns 200 with the inline content, 410 when no entity has the given id, and 403 on every
     * path that does not set a response below.
     */
    @GET
    @Path("/encode/{id}")
    @Produces("text/plain")
    @RequiresXsrfCheck
    public Response encode(@Context HttpServletRequest req,
            @PathParam("id") Integer sreId,
            @QueryParam("atl_token") String atl_token) {

        Response ret = Response.status(Response.Status.FORBIDDEN).build();

        JEMHStaticResourceEntity sre = fAo.getStaticResourceEntity(sreId);

        if (null != sre) {
            boolean isAuthorized = isAuthorized();
            boolean isSystemAdmin = isAuthorized();

            if (!isAuthorized) {
                // Callers without general authorization get the content only if the resource names
                // a project, the key resolves case-insensitively (a stored "abc" finds project
                // ABC), and they are admin of that project; otherwise the 403 default stays.
                if (!isSystemAdmin && sre.getProject() != null) {
                    Project project = fPm.getProjectObjByKeyIgnoreCase(sre.getProject());
                    if (null != project) {
                        if (isProjectAdmin(project)) {
                            String content = fData.getInlineData(sre);
                            ret = Response.ok(content, "text/plain").build();
                        } else {
                            // Only logged; the caller still receives 403.
                            LOG.debug("User [" + getLoggedInUser().getName()
                                    + "] is not an admin of " + project.getKey());
                        }
                    }
                }
            } else {
                String content = fData.getInlineData(sre);
                ret = Response.ok(content, "text/plain").build();
            }
        } else {
            // Unknown id is answered with 410 Gone rather than 404.
            ret = Response.status(Response.Status.GONE).build();
        }

        return ret;
    }

    /**
     * Accepts a multipart upload for import and answers with a temporary redirect to the static
     * resources admin page.
     */
    @POST
    @Path("/import")
    @Consumes("multipart/form-data")
    @Produces({MediaType.TEXT_PLAIN})
    @RequiresXsrfCheck
    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    public Response importStaticResource(@Context HttpServletRequest hsr,
            @QueryParam("atl_token") final String atlToken)
            throws FileUploadException {

        // Only system or Jira administrators may import; others get 401 with no body.
        if (!this.isSystemOrJiraAdmin()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        URI uri;
        LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for access:");

        List<StaticResourcesBean> importResults = new ArrayList<>();
        // A request that is not multipart is rejected by throwing FileUploadException instead of
        // returning a status.
        if (ServletFileUpload.isMultipartContent(hsr)) {
            try {
                fImpExpHelper.importStaticResource(hsr, importResults);
            } catch (FileUploadException fue) {
                // Logged here and rethrown, so the upload error still reaches the JAX-RS layer.
                LOG.error("Error importing StaticResource file: ", fue);
                throw fue;
            }

            uri = null;
            try {
                // Redirect target is built from the absolute base URL; a malformed result is only
                // logged.
                uri = new URI(fApplicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/secure/admin/jemh/JEMHStaticResources.jspa");
            } catch (URISyntaxException e) {
                LOG.error("Unable to redirect with URI", e);
            }

            return Response.temporaryRedirect(uri).build();
        }else{
           throw new FileUploadException("Request does not contain multipart content"); 
        }

    }

    /**
     * Creates one static resource from the first uploaded file; responds 200 on success, 500 when
     * creation fails, and 204 when nothing was processed.
     */
    @POST
    @Path("/create")
    @Consumes("multipart/form-data")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresXsrfCheck
    public Response createStaticResources(@Context HttpServletRequest hsr,
            @QueryParam("projectKey") String projectKey,
            @QueryParam("imgWidth") String imgWidth,
            @QueryParam("imgHeight") String imgHeight,
            @QueryParam("fileDescription") String fileDescription,
            @QueryParam("atl_token") final String atl_token
    ) throws FileUploadException {

        // Looked up by exact key before the authorization check; whatever the lookup returns is
        // passed on to createStaticResource.
        Project project = fPm.getProjectObjByKey(projectKey);
        Response response = Response.noContent().build();
        // Dimensions stay 0 unless the query parameters contain only digits.
        int width=0;
        int height=0;

        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for access:");

        if (ServletFileUpload.isMultipartContent(hsr)) {

            // Uses a default disk-backed item factory, so the parsed items are DiskFileItem
            // instances, which the cast below relies on.
            ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
            HttpSession session = hsr.getSession();
            if (null == session) {
                throw new FileUploadException("HTTP session was found to be null");
            }

            // Parsing reads the whole request body; an empty list leaves the 204 response in
            // place.
            List<FileItem> fileItems = fileUpload.parseRequest(hsr);
            if (!CollectionUtils.isEmpty(fileItems)) {
                // Only the first file item of the request is used
                FileItem fileItem = fileItems.get(0);
                // When the first item is a plain form field, nothing is created and the response
                // stays 204.
                if (null != fileItem && !fileItem.isFormField()) { // filter out the Apache MultiPart Key-value entries (such as the upload key-value)
                    try {
                        DiskFileItem diskFileItem = (DiskFileItem) fileItem;
                        byte[] data;
                        // Try-with-resources closes the upload stream once the bytes have been
                        // read.
                        try (InputStream profileStream = diskFileItem.getInputStream()) {
                            data = IOUtils.toByteArray(profileStream);
                        }
                        

                        // For example "120" gives 120, while "12px", "-5" or null give 0; a digit
                        // string too large for an int makes parseInt throw, which the catch turns
                        // into 500.
                        width = NumberUtils.isDigits(imgWidth) ? Integer.parseInt(imgWidth) : width;
                        height = NumberUtils.isDigits(imgHeight) ? Integer.parseInt(imgHeight) : height;
                        
                        fStaticResourceManager.createStaticResource(project,
                                width, height, fileDescription,
                                diskFileItem.getContentType(),
                                diskFileItem.getName(),
                                data);
                        response = Response.ok().build();
                    } catch (Exception ex) {
                        // Any failure while reading the upload or creating the resource is logged
                        // and answered with 500.
                        LOG.error("IOException during creating Static resources: " + ex.getLocalizedMessage(), ex);
                        response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                    }
                }
            } else {
                // Only logged; the caller gets the default 204.
                LOG.error("Provided file for Static Resource upload was null ");
            }
        } else {
            LOG.info("Provided file for Static Resource is not multipart file ");
        }
        // Still 204 No Content when the request was not multipart or no file item was used.
        return response;
    }
}
