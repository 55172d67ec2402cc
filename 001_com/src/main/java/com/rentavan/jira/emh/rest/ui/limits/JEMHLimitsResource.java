/*
 * Exposes limit configuration over REST under /limits: listing limit sections, bulk-updating limit
 * values, exporting them as a zip, importing them from an uploaded file, and fetching a node tree.
 * Each endpoint first checks the caller's permission through helpers inherited from
 * AbstractJEMHResource. All data work is then delegated to the injected IJEMHLimitManager, so the
 * class keeps no state beyond that manager. Only import and getNodes catch exceptions from the
 * manager, turning them into 400 and 204 responses.
 */
package com.rentavan.jira.emh.rest.ui.limits;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.LimitBean;
import com.rentavan.jira.emh.api.export.beans.LimitSectionBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.NodeBeanResult;
import com.rentavan.jira.emh.service.IJEMHLimitManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.bean.UILimitImportSummaryBean;
import com.sun.jersey.multipart.FormDataParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.NoSuchElementException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Rest resource handling limits configurations.
 */
@Path("/limits")
public class JEMHLimitsResource extends AbstractJEMHResource
{
    private static final Logger LOG = Logger.getLogger(JEMHLimitsResource.class);
    
    /**
     * The only collaborator this class keeps itself; each endpoint hands its reads and writes to
     * it after the permission check passes.
     */
    private final IJEMHLimitManager fLimitManager;

    public JEMHLimitsResource( final IJEMHActiveObjectService aos, 
                            final JEMHDataService data, 
                            final JiraDataAccessor jda,
                            final JiraAuthenticationContext authenticationContext,
                            final GlobalPermissionManager globalPermissionManager,
                            final PermissionManager issuePermissionManager,
                            final PluginLicenseManager plm,
                            final IJEMHVelocityManager velocityManager,
                            final IJEMHLimitManager limitManager)
    {
        // The other services go to the base class, which owns the permission helpers used by every
        // endpoint here.
        super(aos, data, jda, authenticationContext, globalPermissionManager, issuePermissionManager, plm, velocityManager);
        fLimitManager = limitManager;
    }
    
    @GET
    @Path("/items")  
    @Produces(MediaType.APPLICATION_JSON)    
    @Consumes( { MediaType.APPLICATION_JSON })
    @RequiresXsrfCheck
    public Response getAllLimits(@QueryParam("section") IJEMHDataTypes.SectionLimit section){
        Response response;
        // 204 No Content is the default. An admin who asks for a section with no limits (null or
        // empty list) therefore gets 204 rather than an empty JSON array.
        response = Response.noContent().build();
        
        if(!isSystemOrJiraAdmin()){
            response = Response.noContent().status(Status.UNAUTHORIZED).build();
        }
        else{
            
            // section comes straight from the query string and is passed on as given, including
            // null when the parameter is absent.
            final List<LimitSectionBean> limitBeans = fLimitManager.getAllLimits(section);
            if(CollectionUtils.isNotEmpty(limitBeans))  
                response = Response.ok().entity(limitBeans).build();
        }
        return response;
    }
    
    @PUT
    @Path("/update")
    @Produces( { MediaType.APPLICATION_JSON, javax.ws.rs.core.MediaType.APPLICATION_XML })
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresXsrfCheck
    public Response update( @QueryParam("atl_token") String atlToken, List<LimitBean> data) 
    {
        Response response;
        
        if(!isSystemOrJiraAdmin()) 
            response = Response.noContent().status(Status.UNAUTHORIZED).build();
        else{  
            // An absent or empty body is rejected with 400 before the manager is called, so
            // updateLimits never receives an empty list.
            if(data==null || data.isEmpty()){
                LOG.info("Update is null during updating limits" );
                response = Response.status(Status.BAD_REQUEST).build();
            }
            else {
                // The manager's outcome isn't inspected; any call that returns normally yields 200
                // with no body.
                fLimitManager.updateLimits(data);
                response = Response.ok().build() ; 
            }
        }
        return response;
    }
    
    /**
     * Export all limits as a zip file attachment, if the current user is authorized.
     *
     * @return HTTP response object containing the exported file, or UNAUTHORIZED
     * @see javax.ws.rs.core.Response
     */
    @RequiresXsrfCheck
    @GET
    @Path("/exportAll")
    @Produces( "application/octet-stream")
    public Response exportAllLimits()
    {
        Response response;
        
        // Unlike the other endpoints, export is gated by isAuthorized() rather than
        // isSystemOrJiraAdmin().
        if (!isAuthorized()){
          response = Response.noContent().status(Status.UNAUTHORIZED).build();
        }else{
            
          final File zipFile = fLimitManager.exportAllLimits();
          // The zip is sent as an attachment named after the file the manager produced; a failed export is a server error.
          response = zipFile == null ? Response.serverError().build() : Response.ok().entity(zipFile).header("content-disposition", "attachment; filename = " + zipFile.getName()).build();
        }
        return response;
    }
    
    @RequiresXsrfCheck
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/import")
    public Response importLimits(@FormDataParam("file") InputStream importFile, @QueryParam("fileName") String fileName)
    {
        Response response;
        if (!isSystemOrJiraAdmin()) 
            response = Response.noContent().status(Status.UNAUTHORIZED).build();
        else {

            try {

                // fileName comes from the query string, separately from the multipart stream. The
                // summary bean the manager returns is sent back as JSON.
                final UILimitImportSummaryBean bean = fLimitManager.importLimitsXml(importFile, fileName);
                response = Response.ok().entity(bean).build();
            } catch (IOException | NoSuchElementException ex) {
                // Read failures (IOException) and NoSuchElementException from the manager both
                // become 400, with the cause recorded only in the log.
                LOG.error("Cannot import limits", ex);
                response = Response.status(Status.BAD_REQUEST).build();
            }

        }
        return response;
    }
    
    @RequiresXsrfCheck
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/nodes")
    public Response getNodes() {
        Response response = null;
        try {
            // The permission check sits inside the try but returns directly, so a non-admin gets
            // 401 without the manager being called.
            if (!isSystemOrJiraAdmin()) 
                return Response.noContent().status(Status.UNAUTHORIZED).build();
        
            final NodeBeanResult result = fLimitManager.getNodes();

            // response is assigned only for a non-null result; a NoSuchElementException from the
            // manager gives 204 instead.
            if (result!=null) 
                    response = Response.ok().entity(result).build();

        } catch (final NoSuchElementException ex) {
            response = Response.noContent().build();
        }
        return response;
    }
}
