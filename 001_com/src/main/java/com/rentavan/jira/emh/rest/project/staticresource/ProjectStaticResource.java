/*
 * Provides one REST endpoint that lets a project admin upload a single file as a static resource
 * of a project, with optional image width, height and description. The method parses the multipart
 * body, reads the first file part fully into memory, and passes the bytes and the part's content
 * type and name to ITStaticResourceManager. The authentication context, permission manager and
 * project manager come from ComponentAccessor; the other collaborators are passed to the
 * constructor.
 */
package com.rentavan.jira.emh.rest.project.staticresource;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.integration.ITStaticResourceManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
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
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

@Path("/project/staticresources")
public class ProjectStaticResource extends AbstractJEMHResource {
  private static final Logger LOG = Logger.getLogger(ProjectStaticResource.class);
  private final ITStaticResourceManager fStaticResourceManager;
  private final ProjectManager fPm;

  public ProjectStaticResource(IJEMHActiveObjectService aos,
                               JEMHDataService data,
                               JiraDataAccessor jda,
                               @ComponentImport GlobalPermissionManager globalPermissionManager,
                               @ComponentImport PluginLicenseManager plm,
                               IJEMHVelocityManager velocityManager,
                               ITStaticResourceManager staticResourceManager) {
    // The authentication context and permission manager come from ComponentAccessor, not from
    // constructor parameters.
    super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(), globalPermissionManager, ComponentAccessor.getPermissionManager(), plm, velocityManager);

    this.fStaticResourceManager = staticResourceManager;
    // fPm is the only project lookup used by the endpoint.
    this.fPm = ComponentAccessor.getProjectManager();
  }

  @POST
  @Path("/create")
  @Consumes({MediaType.MULTIPART_FORM_DATA})
  @Produces({MediaType.APPLICATION_JSON})
  @RequiresXsrfCheck
  public Response createStaticResources( @Context HttpServletRequest hsr,
                                        @QueryParam("projectKey") String projectKey,
                                        @QueryParam("imgWidth") String imgWidth,
                                        @QueryParam("imgHeight") String imgHeight,
                                        @QueryParam("fileDescription") String fileDescription,
                                        @QueryParam("atl_token") String atl_token) throws FileUploadException{
    final Project project = fPm.getProjectObjByKey(projectKey);
    // 204 No Content is the reply when the body is not multipart, has no parts, or its first part
    // is a form field; those cases are only logged, or not logged at all.
    Response response = Response.noContent().build();
    // Zero is the value sent to the manager when a dimension is absent or not plain digits.
    int width = 0, height = 0;
    // Only project admins pass; an unknown key or a system admin without project admin rights gets
    // 401.
    if (project != null && isProjectAdmin(project)){
      if (ServletFileUpload.isMultipartContent(hsr)) {
        ServletFileUpload servletFileUpload = new ServletFileUpload(new DiskFileItemFactory());
        HttpSession session = hsr.getSession();
        if (session == null) {
          // The exception leaves the method instead of becoming a response, since this code runs
          // outside the try block.
          throw new FileUploadException("HTTP session was found to be null");
        }
        List<FileItem> files = servletFileUpload.parseRequest(hsr);
        if (!CollectionUtils.isEmpty(files)) {
          // If this first part is a form field, nothing is stored and the 204 default is returned
          // without a log entry.
          FileItem fileItem = files.get(0); //only one file at a time.
          if (fileItem != null && !fileItem.isFormField()) {
            try {
              DiskFileItem diskFileItem = (DiskFileItem) fileItem;

              byte[] data;
              // The whole upload is copied into a byte array, and try-with-resources closes the
              // stream before the manager is called.
              try (InputStream profileStream = diskFileItem.getInputStream()) {
                data = IOUtils.toByteArray(profileStream);
              }

              // isDigits rejects signs and decimals: "120" gives 120, while "-5" or "12.5" keep 0.
              // A digit string too long for an int still throws in parseInt, which the catch below
              // turns into 500.
              width = NumberUtils.isDigits(imgWidth) ? Integer.parseInt(imgWidth) : width;
              height = NumberUtils.isDigits(imgHeight) ? Integer.parseInt(imgHeight) : height;

              fStaticResourceManager.createStaticResource(project, width, height, fileDescription, diskFileItem.getContentType(), diskFileItem.getName(), data);
              response = Response.ok().build();
            } catch (Exception ex) {
              LOG.error("IOException during creating Static resources: " + ex.getLocalizedMessage(), ex);
              response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
          }
        } else {
          LOG.error("Provided file for Static Resource upload was null ");
        }
      } else {
        LOG.info("Provided file for Static Resource is not multipart file ");
      }
    } else {
      return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
    }
    return response;
  }
}
