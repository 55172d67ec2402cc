/*
 * Exposes a REST resource under the banner path with one GET endpoint. When the caller passes the
 * inherited authorization check, that endpoint hands a new, empty ProfileBean to a ProfileExporter
 * built in the constructor. The constructor forwards its injected services to AbstractJEMHResource
 * and reuses several of them to build that exporter.
 */
package com.rentavan.jira.emh.rest.ui.banner;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("banner")
public class BannerResource extends AbstractJEMHResource {

   // Recycle this in the test method below
   private ProfileExporter fExporter;	
	   
   public BannerResource(final IJEMHActiveObjectService aos, final JEMHDataService data,
         final JiraDataAccessor jda, final JiraAuthenticationContext authenticationContext,
         final GlobalPermissionManager globalPermissionManager,
         final PermissionManager issuePermissionManager, final PluginLicenseManager plm,
         final IJEMHVelocityManager velocityManager, final IJEMHAdviceManager adviceManager) {
      super(aos, data, jda, authenticationContext, globalPermissionManager,
            issuePermissionManager, plm, velocityManager);
      // The exporter receives both the static JiraDataAccessor.getAccessor() instance and the
      // injected jda, as separate arguments.
      fExporter = new ProfileExporter(aos,
            JiraDataAccessor.getAccessor(), plm, jda, data, velocityManager, adviceManager);
   }

   @GET
   @Path("/jaxbtest")
   @Produces(MediaType.APPLICATION_JSON)
   @RequiresXsrfCheck
   public Response initialJAXBtest() throws Exception {
      // The response is a bare 200 OK whatever the authorization result. Anything the export
      // produces is discarded, and any exception it throws propagates out of this method.
      if (isAuthorized()) {
         final ProfileBean profileBean = new ProfileBean();
         fExporter.exportProfileBeanAsXml(profileBean);
      }
      return Response.ok().build();
   }
	   
}
