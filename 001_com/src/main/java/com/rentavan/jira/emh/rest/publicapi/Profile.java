/*
 * Exposes mail-handler profiles over REST under /public/profile: listing, exporting, deleting,
 * importing and updating profiles stored through the AO service. Each endpoint first calls the
 * inherited isAuthorized() and returns 401 with no body when it fails. Import and update read the
 * multipart upload as raw bytes, strip the MIME framing with getProfileXML, then choose the group
 * or single path according to whether the XML text contains "ProfileGroup". One ProfileExporter,
 * created in the constructor, both turns XML into beans and turns entities back into XML. Import
 * applies the requested Jira fixups before restoring each profile; update goes through
 * updateProfile, which raises the revision and can record before/after XML for auditing.
 */
package com.rentavan.jira.emh.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;
import com.rentavan.jira.emh.api.export.beans.ProfileImportFixBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.SysOutProgressMonitor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.JiraUpdater;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileImporter;
import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * REST API for JEMH profile
 *
 * <h3>List Profile</h3>
 * <p>
 * <b>Path</b>       : /public/profile/list<br>
 * <b>Method</b>     : GET<br>
 *
 * <b>Response Codes</b>
 * <ul>
 * <li><i>200</i> on successful authentication
 * <li><i>401</i> if authentication fails
 * </ul>
 *
 * <h3>Export Profile</h3>
 * <p>
 * <b>Path</b>       : /public/profile/export<br>
 * <b>Method</b>     : GET<br>
 * <b>Parameters</b> : (in key-value pair)<br>
 * <ul>
 * <li>profileId (int)
 * </ul>
 *
 * <b>Response Codes</b><br>
 * <ul>
 * <li>200 on successful
 * <li>401 if authentication fails
 * </ul>
 * <p>
 * <b>Sample Response</b><br>
 *  <pre>
 *      <-- see javadoc for com.rentavan.jira.emh.api.export.beans.ProfileBean -->
 *  </pre>
 *
 * <h3>Import Profile</h3>
 * <p>
 * <b>Path</b>           : /public/profile/import<br>
 * <b>Method</b>         : POST<br>
 * <b>Content-type</b>   : multipart/form-data<br>
 * <b>Parameters</b>     : (in key-value pair)<br>
 * <ul>
 * <li>uploadProfile (file)
 * <li>fixProjects (boolean)
 * <li>fixCustomFields (boolean)
 * <li>fixUsers (boolean)
 * <li>fixIssue (boolean)
 * </ul>
 * <p>
 * The upload arrives with content type
 * multipart/form-data; boundary=----WebKitFormBoundaryuL7C5sFJxJobAJyw\r\n");
 * so the content header is removed before unmarshalling the profile xml.
 * {@link #getProfileXML}
 *
 * <p>
 * <b>Response Codes</b><br>
 * <ul>
 * <li>200 on successful
 * <li>401 if authentication fails
 * </ul>
 */
@Path("/public/profile")
@PublicApi
public class Profile extends AbstractJEMHResource {

    private static final Logger LOG = Logger.getLogger(Profile.class);

    private final JiraStaticAccessor fJsa;
    private final JEMHModuleFactory fModuleFactory;
    private final IJEMHActiveObjectService fAos;

    /**
     * Taken from ComponentAccessor rather than injected; it supplies the user name for debug
     * logging and is handed to every ProfileImporter.
     */
    private final JiraAuthenticationContext fJac = ComponentAccessor.getJiraAuthenticationContext();
    /**
     * Built once in the constructor and shared by all requests; it is used for parsing uploaded
     * XML, building export beans and producing the diff XML used in audits.
     */
    private final ProfileExporter fExporter;
    private final ProfileAuditingService fProfileAuditingService;
    private final UserManager fUserManager;
    private final IJEMHCacheManager fJemhCacheManager;

    /**
     * IoC Constructor.
     *
     * @param aos               The AO service for data access
     * @param plm               Plugin License Manager
     * @param profileAuditingService the audit tracking object + service
     * @param jemhCacheManager  the jemh cache manager
     */
    public Profile(IJEMHActiveObjectService aos,
            JiraStaticAccessor jsa, JiraDataAccessor jda,
            JEMHDataService data,
            @ComponentImport PluginLicenseManager plm,
            JEMHModuleFactory moduleFactory,
            ProfileAuditingService profileAuditingService,
            IJEMHVelocityManager velocityManager,
            IJEMHCacheManager jemhCacheManager,
            IJEMHAdviceManager adviceManager) {

        super(aos, data, jda,ComponentAccessor.getJiraAuthenticationContext(),
                ComponentAccessor.getGlobalPermissionManager(),
                ComponentAccessor.getPermissionManager(), plm, velocityManager);

        this.fAos = aos;
        this.fJemhCacheManager = jemhCacheManager;
        // The exporter receives the same AO service, accessors and license manager as this
        // resource, so exports and parses see the same data.
        this.fExporter = new ProfileExporter(aos, jsa, plm, jda, data,
                velocityManager, adviceManager);
        this.fJsa = jsa;
        this.fModuleFactory = moduleFactory;
        this.fProfileAuditingService = profileAuditingService;
        // Used only in fixupJiraForProfile, to resolve the privileged user key found in an
        // imported profile.
        this.fUserManager = ComponentAccessor.getUserManager();
    }

    /**
     * List profiles
     *
     * @return List of ProfileSummaryBean
     */
    @GET
    @Path("/list")
    @Produces("application/json")
    @XsrfProtectionExcluded
    public Response getList() {
        // noContent() starts a 204 response, and status() then replaces the code with 401, so the
        // client gets 401 with an empty body.
        if (!isAuthorized()) {
            return Response.noContent()
                    .status(Response.Status.UNAUTHORIZED).build();
        }
        LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for access:");

        final List<ProfileSummaryBean> summaries = new ArrayList<>();
        // One summary is built per stored profile, holding only ID, name and description, in the
        // order the AO service returns them.
        final List<JEMHProfileEntity> allProfiles = fAos.getAllProfiles();
        for (final JEMHProfileEntity jemhProfileEntity : allProfiles) {
            summaries.add(new ProfileSummaryBean(jemhProfileEntity.getID(), jemhProfileEntity.getName(),jemhProfileEntity.getDescription()));
        }
        // The list becomes an array for JSON output; with no profiles stored, the result is an
        // empty array with status 200.
        return Response.ok(summaries.toArray()).build();
    }

    /**
     * Export a profile.
     *
     * @param profileId     string number of the profile
     * @return              Response
     */
    @GET
    @Path("/export")
    @Produces("application/xml")
    @XsrfProtectionExcluded
    public Response exportProfile(@QueryParam("profileId")
                                  String profileId) {
        if(!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for access:");

        // Integer.valueOf throws NumberFormatException for a missing or non-numeric profileId, and
        // this method does not catch it.
        JEMHProfileEntity e = fAos.getProfileById(Integer.valueOf(profileId));
        if (null == e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        final Response response;
        // A group-default profile is exported as a whole ProfileGroupBean; any other profile is
        // exported as a single ProfileBean.
        if (e.isGroupDefault()) {
            final ProfileGroupBean profileGroupBean = fExporter.buildProfileGroupBeanForExport(e);
            response = Response.ok(profileGroupBean).build();
        } else {
            final ProfileBean profileBean = fExporter.buildProfileBeanForExport(e);
            response = Response.ok(profileBean).build();
        }
        return response;
    }


    /**
     * Delete profile.
     *
     * @param profileId    the ID of the profile that should be deleted
     * @return             Response
     */
    @DELETE
    @Path("/delete")
    @Produces("application/xml")
    @XsrfProtectionExcluded
    public Response deleteProfile(@QueryParam("profileId")
                                  String profileId) {

        if(!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for access:");

        // The profile is looked up and then passed straight to delete.
        JEMHProfileEntity profileToDelete = fAos.getProfileById(Integer.parseInt(profileId));
        fAos.delete(profileToDelete);

        // Success is judged by looking the ID up again afterwards: 200 only if the lookup now
        // returns null, otherwise 500.
        boolean isProfileDeleted = null == fAos.getProfileById(Integer.parseInt(profileId));
        final Response response;
        if (isProfileDeleted) {
            response = Response.ok().build();
        } else {
            response = Response.serverError().build();
        }

        return response;
    }

    /**
     * Import profile
     *
     * The upload arrives with content type
     * multipart/form-data; boundary=----WebKitFormBoundaryuL7C5sFJxJobAJyw\r\n");
     * so the content header is removed before unmarshalling the profile xml.
     * {@link #getProfileXML}
     *
     * @param profileFile   File that should be imported.
     * @return              Response (200 on success, 401 if authentication fails)
     */
    @POST
    @Path("/import")
    @Produces("application/xml")
    public Response importProfile(@FormDataParam(value="uploadProfile") InputStream profileFile,
            @QueryParam("fixProjects") boolean fixProjects,
            @QueryParam("fixCustomFields") boolean fixCustomFields,
            @QueryParam("fixUsers") boolean fixUsers,
            @QueryParam("fixIssue") boolean fixIssue) {

        // Every path after the authorization check assigns a response, either in the try block or
        // in the catch.
        Response response = null;
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for access:");
        try {
            // The whole upload, MIME boundaries included, is read into memory and decoded as UTF-8
            // before the framing is stripped.
            byte[] profileBytes = IOUtils.toByteArray(profileFile);
            String profileWithHeaders = new String(profileBytes, StandardCharsets.UTF_8);
            // getProfileXML throws IllegalStateException when the closing boundary is missing; the
            // catch below turns that into a 500.
            String profileStr = getProfileXML(profileWithHeaders);

            ProfileImportFixBean fixBean = new ProfileImportFixBean(fixProjects,fixCustomFields,fixUsers,fixIssue);
            ProfileImporter profileImporter = new ProfileImporter(this.fModuleFactory,fAos,fJsa,fJac,fJemhCacheManager);
            // The importer's own message set is also passed to JiraUpdater, so fixup messages and
            // import messages gather in one set; that set is not included in the response.
            Set<String> messageCollector = profileImporter.getMessages();

            // A plain substring test: any occurrence of "ProfileGroup" anywhere in the XML, even
            // inside a text value, sends the upload down the group path.
            if (!profileStr.contains("ProfileGroup")) {
                ProfileBean profileBean = fExporter.buildProfileBean(profileStr);
                fixupJiraForProfile(profileBean, messageCollector, fixBean);
                // Fixups run first so that projects, custom fields, users and issue types the
                // profile refers to already exist when it is restored.
                JEMHProfileEntity aProfileEntity = profileImporter.restoreSingleProfile(profileBean,fixBean,new SysOutProgressMonitor());

                FormMessage responseMessage = new FormMessage(
                        FormMessageType.SUCCESS,"Profile: "+aProfileEntity.getID() + " created successfully");
                response = Response.ok(responseMessage).build();
            } else {
                // Becomes true after the first restored profile; a group with no profiles falls
                // through to a 400 with an ERROR message.
                boolean isCreated = false;
                ProfileGroupBean profileGroup = fExporter.buildProfileGroup(profileStr);
                for (ProfileBean profileBean : profileGroup.getProfiles()){
                    fixupJiraForProfile(profileBean, messageCollector, fixBean);
                    profileImporter.restoreSingleProfile(profileBean, fixBean, new SysOutProgressMonitor());
                    isCreated = true;
                }
                if (isCreated) {
                    FormMessage responseMessage = new FormMessage(
                            FormMessageType.SUCCESS,"Profile group created successfully");
                    response = Response.ok(responseMessage).build();
                } else {
                    FormMessage responseMessage = new FormMessage(
                            FormMessageType.ERROR,"Profile group contains no profiles");
                    response = Response.status(Response.Status.BAD_REQUEST)
                            .entity(responseMessage).build();
                }
            }
        } catch (Exception e) {
            // Any failure in parsing, fixing up or restoring gives a 500 with no body; the details
            // go only to the log.
            response = Response.serverError().build();
            LOG.error("Unhandled exception during profile import",e);
        }
        return response;
    }

    /**
     * Update profile
     *
     * @param profileFile   File that should be imported.
     * @param profileId     profile_id of the profile that needs to updated.
     *                      This needs to be sent as key-value pair
     */
    @POST
    @Path("/update")
    @Produces("application/xml")
    public Response updateProfileXML(@FormDataParam(value="updateProfile") InputStream profileFile,
            @QueryParam("profileId") int profileId) {

        if(!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for access:");

        Response response;
        // Used only for the empty-XML and exception replies; updateProfile builds its own message
        // for the normal result.
        FormMessage returnResponse = new FormMessage();

        try {
            byte[] profileBytes = IOUtils.toByteArray(profileFile);
            String profileWithHeaders = new String(profileBytes, StandardCharsets.UTF_8);
            String profileStr = getProfileXML(profileWithHeaders);

            // An XML section made only of whitespace is rejected with 400 before any parsing is
            // attempted.
            if (profileStr.trim().isEmpty()) {
                returnResponse.setType(FormMessageType.ERROR);
                returnResponse.setMessage("Unable to extract the XML file, please consult JEMH logs");
                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(returnResponse).build();
            } else {
                // Same substring test as import: the single bean or the group bean is passed on
                // and the other argument is null, which is how updateProfile chooses its path.
                if (!profileStr.contains("ProfileGroup")) {
                    ProfileBean profileBean = fExporter.buildProfileBean(profileStr);
                    response = updateProfile(profileId, profileBean, null, fExporter);
                } else {
                    ProfileGroupBean profileGroupBean = fExporter.buildProfileGroup(profileStr);
                    response = updateProfile(profileId, null, profileGroupBean, fExporter);
                }
            }
        } catch (Exception e) {
            returnResponse.setType(FormMessageType.ERROR);
            // The exception's toString is placed in the client-visible message, while the stack
            // trace goes only to the log.
            returnResponse.setMessage("Profile update failed; exception: "+e
                    +" | Please consult JEMH logs for more info");
            response = Response.serverError().entity(returnResponse).build();
            LOG.error("Unhandled exception during profile update",e);
        }

        return response;
    }

    /**
     * Removes the multipart content header before unmarshalling the xml.
     * The first line is the boundary,
     * therefore use that line to establish where the content ends.
     */
    private String getProfileXML(String mimeHeaderWithXml) {
        // The first line of the upload is the boundary, trimmed to drop a trailing \r. Example:
        // with "------X\r\nheaders\r\n\r\n<?xml ...?><Profile/>\r\n------X--", line1 is "------X",
        // endIdx points at "------X--", and the result is "<?xml ...?><Profile/>". Input with no
        // newline makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String line1 = mimeHeaderWithXml.substring(
                0, mimeHeaderWithXml.indexOf('\n')).trim();
        // Searching for the boundary followed by "--" skips the opening boundary, which is
        // followed by a line break, and finds the closing delimiter.
        int endIdx = mimeHeaderWithXml.indexOf(line1+"--");
        if (-1 == endIdx) {
            throw new IllegalStateException("No ending mime part found : " + line1 +"--");
        }
        // Everything before "<?xml", such as Content-Disposition and Content-Type headers, is
        // dropped; if "<?xml" is absent, xmlstart is -1 and substring throws.
        int xmlstart = mimeHeaderWithXml.indexOf("<?xml");
        return mimeHeaderWithXml.substring(xmlstart, endIdx).trim();
    }

    private void fixupJiraForProfile(ProfileBean profileBean,
            Set<String> messageCollector, ProfileImportFixBean fixBean) {

        // Priority is always fixed; the four other fixups below run only when the matching import
        // flag is set.
        JiraUpdater updater = new JiraUpdater(profileBean,messageCollector);
        updater.fixPriority();

        if(fixBean.isFixProjects()){
            updater.createProjectsAsNeeded(false);
        }
        if(fixBean.isFixCustomFields()){
            updater.createCustomFieldsAsNeeded();
        }
        if(fixBean.isFixUsers()){
            final ApplicationUser loggedInUser;
            // Without a privileged user in the profile configuration, fixUserRoles receives null
            // instead of a resolved user.
            if (profileBean.getConfiguration().getPrivilegedUserBean() != null) {
                String privUserKey =
                        profileBean.getConfiguration().getPrivilegedUserBean().getKey();
                loggedInUser = fUserManager.getUserByKey(privUserKey);
            } else {
                loggedInUser = null;
            }
            updater.fixUserRoles(loggedInUser);
        }
        if(fixBean.isFixIssue()){
            updater.createIssueTypesAsNeeded();
        }
    }

    /**
     * Exactly one of profileBean and profileGroupBean is expected to be non-null; a null
     * profileBean selects the group path.
     */
    private Response updateProfile(int profileToUpdateId,
            final ProfileBean profileBean, ProfileGroupBean profileGroupBean,
            ProfileExporter exporter) throws JAXBException {

        FormMessage returnResponse = new FormMessage();

        ProfileImporter profileImporter = new ProfileImporter(
                fModuleFactory, fAos, fJsa, fJac, fJemhCacheManager);

        // Null when auditing is off, and every audit step is guarded on it; in the group path the
        // same tracker is refilled and audited once per profile.
        ProfileAuditTracker profileAuditTracker = fProfileAuditingService.isProfileAuditingEnabled() ?
                new ProfileAuditTracker() : null;

        boolean profileUpdated = false;

        if (null == profileBean) {
            //Process profile-group(s)
            fAos.getProfileById(profileToUpdateId);
            List<ProfileBean> profiles = profileGroupBean.getProfiles();
            for (ProfileBean prof : profiles) {
                // A group is updated only when the requested ID matches the group-default profile
                // in the XML; matching a non-default member updates nothing.
                if (profileToUpdateId==prof.getProfileId() && prof.isGroupDefault()) {
                    // If any profile in the XML has no stored entity, the whole group is skipped
                    // and profileUpdated stays false, which yields a 400.
                    if (profiles.stream().anyMatch(p -> fAos.getProfileById(p.getProfileId()) == null)) {
                        break;
                    }
                    for (ProfileBean profile : profiles) {
                        profileUpdated = true;
                        final JEMHProfileEntity profileBefore = fAos.getProfileById(profile.getProfileId());
                        if (null != profileAuditTracker) {
                            profileAuditTracker.setProfileId(profileBefore.getID());
                            profileAuditTracker.setProfileXmlBeforeUpdate(exporter.exportForDiff(profileBefore));
                        }

                        // An empty fix bean is passed, so updates never run the Jira fixups that
                        // import offers.
                        profileImporter.updateProfile(profile,new ProfileImportFixBean());
                        final JEMHProfileEntity profileAfter = fAos.getProfileById(profile.getProfileId());
                        // The entity is re-read after the importer has written it, and only then
                        // is its revision raised by one (for example 3 becomes 4) and saved.
                        profileAfter.setRevision(profileAfter.getRevision()+1);
                        profileAfter.save();

                        if (null != profileAuditTracker) {
                            profileAuditTracker.setProfileXmlAfterUpdate(exporter.exportForDiff(profileAfter));
                            fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
                        }
                    }
                    // Stops the outer loop once the group has been processed.
                    break;
                }
            }
        } else {
            //Process single profile
            if (profileToUpdateId == profileBean.getProfileId()) {
                profileUpdated = true;
                final JEMHProfileEntity profileBefore = fAos.getProfileById(profileBean.getProfileId());

                if (null != profileAuditTracker) {
                    profileAuditTracker.setProfileId(profileBefore.getID());
                    profileAuditTracker.setProfileXmlBeforeUpdate(exporter.exportForDiff(profileBefore));
                }

                profileImporter.updateProfile(profileBean, new ProfileImportFixBean());
                final JEMHProfileEntity profileAfter = fAos.getProfileById(profileBean.getProfileId());
                profileAfter.setRevision(profileAfter.getRevision()+1);
                profileAfter.save();

                if (null != profileAuditTracker) {
                    profileAuditTracker.setProfileXmlAfterUpdate(exporter.exportForDiff(profileAfter));
                    fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
                }
            }
        }
        final Response response;
        // 200 with a SUCCESS message when anything was updated; otherwise 400 with the mismatch
        // message, which also covers a group skipped because a member was missing.
        if (profileUpdated) {
            returnResponse.setType(FormMessageType.SUCCESS);
            returnResponse.setMessage("Profile update successfully");
            response = Response.ok().entity(returnResponse).build();
        } else {
            returnResponse.setType(FormMessageType.ERROR);
            returnResponse.setMessage("Profile ID (from XML)" +
                    " does not match against the Existing Profile");
            response = Response.status(Response.Status.BAD_REQUEST).
                    entity(returnResponse).build();
        }
        return response;
    }


}
