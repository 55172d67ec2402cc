/*
 * Accepts an uploaded profile export in a multipart POST, restores it as one or more stored
 * profiles, and returns a JSON result for each profile. uploadProfile checks admin rights and
 * copies the four fix options from the query into instance fields. It then reads the first
 * uploaded part as UTF-8 text and builds either a group of profile beans or a single bean from it.
 * Each bean goes through processIndividualProfileImport, which first adjusts Jira through
 * fixupJiraForProfile (which reads those fields) and then restores the profile, appending a result
 * bean. Errors during parsing or import become an error message and a stack snippet inside an
 * otherwise normal response.
 */
package com.rentavan.jira.emh.rest.ui.profile;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;
import com.rentavan.jira.emh.api.export.beans.ProfileImportFixBean;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.SysOutProgressMonitor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.JiraUpdater;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileImporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileVersionMismatchException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import javax.xml.bind.JAXBException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Mounted under /profile and uses JSON in and out by default; the upload method overrides what it
 * consumes to multipart form data.
 */
@Path("/profile")
@Consumes( { MediaType.APPLICATION_JSON })
@Produces( { MediaType.APPLICATION_JSON })
public class ProfileResource extends AbstractJEMHResource
{
    private static final Logger LOG = Logger.getLogger( ProfileResource.class );
    private static final String PROFILE_GROUP_TAG = "ProfileGroup";

    private IJEMHActiveObjectService fAos;
    private JiraDataAccessor fJiraDataAccessor;
    private JEMHModuleFactory fModuleFactory;
    private JiraAuthenticationContext fJac;
    private JiraStaticAccessor fStaticAccessor;
    private PluginLicenseManager fPlm;
    private JEMHDataService fJds;
    // The four fix flags are per-request options: uploadProfile sets them from its query
    // parameters before any profile is processed, and fixupJiraForProfile reads them for every
    // profile in that upload.
    private boolean fCreateMissingProjects;
    private boolean fCreateMissingCustomFields;
    private boolean fFixUserRoles;
    private boolean fFixIssueTypes;
    private IJEMHVelocityManager fVelocityManager;
    private IJEMHCacheManager fJemhCacheManager;
    private IJEMHAdviceManager fAdviceManager;

    // Two JEMHDataService arguments arrive: data goes to the superclass and jds is kept for the
    // exporter. The JiraDataAccessor kept here comes from the static accessor, while the jda
    // argument is only passed to the superclass.
    public ProfileResource(IJEMHActiveObjectService aos, JEMHDataService data,
            JiraDataAccessor jda, @ComponentImport PluginLicenseManager plm,
            JEMHModuleFactory factory, JiraStaticAccessor accessor,
            @ComponentImport JiraAuthenticationContext jac, JEMHDataService jds,
            IJEMHVelocityManager velocityManager, IJEMHCacheManager cacheManager,
            IJEMHAdviceManager adviceManager)
    {
        // The superclass gets authentication and permission managers looked up through
        // ComponentAccessor, not the injected jac.
        super( aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(),
                ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm,
                velocityManager );
        fAos = aos;
        fModuleFactory = factory;
        fJiraDataAccessor = accessor.getJiraDataAccessor();
        fJac = jac;
        fStaticAccessor = accessor;
        fPlm = plm;
        fJds = jds;
        fVelocityManager = velocityManager;
        fJemhCacheManager = cacheManager;
        fAdviceManager = adviceManager;
    }

    @POST
    @Path("/upload")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresXsrfCheck
    public Response uploadProfile( @Context HttpServletRequest hsr, @QueryParam("createMissingProjects") boolean fixProjects,
            @QueryParam("createMissingCustomFields") boolean fixCustomFields,
            @QueryParam("fixUserRoles") boolean fixUsers,
            @QueryParam("fixIssueTypes") boolean fixIssues,
            @QueryParam("atl_token") String atlToken) throws FileUploadException
    {
        // Callers who are not admins get a 401 with no body, before any option is stored or the
        // request body is read.
        if ( !isSystemOrJiraAdmin() )
        {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        LOG.debug( "User:" + fJac.getLoggedInUser().getName() + " authorized for access:" );

        Response response = null;

        // Stored on the instance so fixupJiraForProfile can read them; the same four values also
        // go into fixBean for the importer.
        setCreateMissingProjects( fixProjects );
        setCreateMissingCustomFields( fixCustomFields );
        setFixUserRoles( fixUsers );
        setFixIssueTypes( fixIssues );

        List<IndividualProfileResultBean> importResults = new ArrayList<IndividualProfileResultBean>();
        String errorMessage = null;
        String stackTrace = null;

        // A request that is not multipart is rejected by throwing FileUploadException, not by an
        // error result bean.
        if ( ServletFileUpload.isMultipartContent( hsr ))
        {

            // Parts are parsed through a disk-backed item factory; the finally block below deletes
            // every parsed item once the import ends.
            ServletFileUpload fileUpload = new ServletFileUpload( new DiskFileItemFactory());
            HttpSession session = hsr.getSession();

            if ( session == null )
            {
                throw new FileUploadException( "HTTP session was found to be null" );
            }

            List<FileItem> fileItems = fileUpload.parseRequest( hsr );

            // Only the first part is imported. If no parts were found, or the first one is a plain
            // form field, the request fails with FileUploadException even when a later part holds
            // a file.
            if ( !fileItems.isEmpty() && !fileItems.get( 0 ).isFormField())
            {
                try
                {
                    // If this cast fails, the generic Exception catch handles it, so the failure
                    // is reported in the result rather than thrown.
                    DiskFileItem fileItem = (DiskFileItem) fileItems.get( 0 );
                    byte[] profileBytes;
                    try ( InputStream profileStream = fileItem.getInputStream() )
                    {
                        profileBytes = IOUtils.toByteArray( profileStream );
                    }
                    // The text is decoded as UTF-8.
                    String profileStr = new String( profileBytes, StandardCharsets.UTF_8 );
                    ProfileImporter profileImporter = new ProfileImporter(fModuleFactory, fAos, fStaticAccessor, fJac,
                        fJemhCacheManager);
                    ProfileExporter emHandler = new ProfileExporter( fAos, fStaticAccessor, fPlm, fJiraDataAccessor,
                        fJds, fVelocityManager, fAdviceManager);
                    ProfileImportFixBean fixBean = new ProfileImportFixBean( fixProjects, fixCustomFields, fixUsers, fixIssues);
                    // One message set, owned by the importer, is shared by the Jira fixes and by
                    // every profile in this upload.
                    Set<String> messageCollector = profileImporter.getMessages();

                    // Routing is a plain substring test: any text that contains ProfileGroup
                    // anywhere, even inside a single profile's values, is parsed as a group.
                    if ( profileStr.contains( PROFILE_GROUP_TAG ))
                    {
                        ProfileGroupBean profileGroup = emHandler.buildProfileGroup( profileStr );

                        // Profiles are imported in group order; if one throws, those before it
                        // keep their results and the rest are skipped.
                        for ( ProfileBean profileBean : profileGroup.getProfiles() )
                        {
                            processIndividualProfileImport( fJac.getLoggedInUser(), profileBean, messageCollector,
                                profileImporter, fixBean, importResults);
                        }
                    }
                    else
                    {
                        ProfileBean profileBean = emHandler.buildProfileBean( profileStr );
                        processIndividualProfileImport( fJac.getLoggedInUser(), profileBean, messageCollector,
                            profileImporter, fixBean, importResults);
                    }
                }
                catch ( IOException ioe )
                {
                    LOG.error( "IOException during Profile import: " + ioe.getLocalizedMessage(), ioe );
                    // Class name and message are joined with no separator, so an IOException gives
                    // java.io.IOException followed directly by its message text.
                    errorMessage = ioe.getClass().getName() + ioe.getLocalizedMessage();
                    stackTrace = EMHStringUtils.getExceptionSnippet( ioe );
                }
                catch ( ProfileVersionMismatchException pvme )
                {
                    LOG.error( "IOException during Profile import: " + pvme.getLocalizedMessage(), pvme );
                    errorMessage = pvme.getClass().getName() + pvme.getLocalizedMessage();
                    stackTrace = EMHStringUtils.getExceptionSnippet( pvme );
                }
                // Use a generic Exception catch here to send back any
                // Unhandled exception as an error message to the UI
                catch ( Exception e )
                {
                    LOG.error( "Unhandled Exception during Profile import: " + e.getLocalizedMessage(), e );
                    errorMessage = e.getClass().getName() + e.getLocalizedMessage();
                    stackTrace = EMHStringUtils.getExceptionSnippet( e );
                }
                finally
                {
                    // Runs on success and on failure, so the parsed upload items are deleted even
                    // when the import throws.
                    for ( FileItem item : fileItems )
                    {
                        item.delete();
                    }
                }

                // Partial results and the error fields travel together, so a failure still yields
                // HTTP 200 carrying whatever profiles were imported before it.
                IndividualProfileResultBean[] individualResults = new IndividualProfileResultBean[importResults.size()];
                importResults.toArray( individualResults );

                ProfileImportResultBean results = new ProfileImportResultBean( individualResults, errorMessage,
                    stackTrace );

                response = Response.ok( results ).build();
            }
            else
            {
                throw new FileUploadException( "No file was found as a result of parsing request" );
            }
        }
        else
        {
            throw new FileUploadException( "Request does not contain multipart content" );
        }

        return response;

    }

    // Prepares Jira before a profile is restored. The priority fix always runs, and the project,
    // custom field, user role and issue type fixes each run only when their flag was set for this
    // upload. Findings go into the shared message set.
    private void fixupJiraForProfile( ApplicationUser loggedInUser, ProfileBean profileBean, Set<String> messageCollector )
    {
        JiraUpdater updater = new JiraUpdater( profileBean, messageCollector );

        updater.fixPriority();

        if ( fCreateMissingProjects )
        {
            updater.createProjectsAsNeeded( true );
        }

        if ( fCreateMissingCustomFields )
        {
            updater.createCustomFieldsAsNeeded();
        }

        if ( fFixUserRoles )
        {
            updater.fixUserRoles( loggedInUser );
        }

        if ( fFixIssueTypes )
        {
            updater.createIssueTypesAsNeeded();
        }
    }

    // Fixes Jira first so that any objects it creates already exist when restoreSingleProfile
    // runs. It then records the stored entity's ID and name together with the messages and the
    // mapping counts. Checked exceptions propagate to the catches in uploadProfile.
    private void processIndividualProfileImport( ApplicationUser loggedInUser, ProfileBean profileBean, Set<String> messageCollector,
            ProfileImporter profileImporter, ProfileImportFixBean fixBean,
            List<IndividualProfileResultBean> importResults) throws JAXBException, ProfileVersionMismatchException
    {

        fixupJiraForProfile( loggedInUser, profileBean, messageCollector );

        JEMHProfileEntity aProfileEntity = profileImporter.restoreSingleProfile( profileBean, fixBean,
                new SysOutProgressMonitor() );

        // The array copies the shared set at this moment, so for the second profile of a group it
        // also carries whatever the first profile added, unless the set is emptied in between.
        String[] messages = new String[messageCollector.size()];
        messageCollector.toArray( messages );

        // Both mapping counts come from the parsed bean's configuration, not from the stored
        // entity.
        int projectMappingsNotExported = profileBean.getConfiguration().getProjectMappingsNotExported();
        int projectMappingsNotImported = profileBean.getConfiguration().getProjectMappingsNotImported();

        IndividualProfileResultBean individualResult =
            new IndividualProfileResultBean( aProfileEntity.getID(), aProfileEntity.getName(),
                messages, projectMappingsNotExported, projectMappingsNotImported );

        importResults.add( individualResult );
    }

    // Public setters for the same flags that uploadProfile sets; a value set before an upload is
    // overwritten by that upload's query values.
    public void setCreateMissingProjects( boolean create )
    {
        fCreateMissingProjects = create;
    }

    public void setCreateMissingCustomFields( boolean create )
    {
        fCreateMissingCustomFields = create;
    }

    public void setFixUserRoles( boolean adopt )
    {
        fFixUserRoles = adopt;
    }

    public void setFixIssueTypes( boolean fix )
    {
        fFixIssueTypes = fix;
    }
}
