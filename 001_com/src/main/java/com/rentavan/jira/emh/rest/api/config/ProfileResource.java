/*
 * Exposes a JAX-RS resource under /api/profile for administering mail-handling profiles: importing
 * and updating them from uploaded profile XML, listing and creating them, validating mailbox
 * addresses, and creating and configuring the text custom fields used for email-only users.
 * Multipart endpoints pass their upload through getProfileXML, which cuts the XML out of the raw
 * multipart body; ProfileExporter then parses it into a ProfileBean or ProfileGroupBean. For
 * /updateFromXml, updateProfile applies the beans with ProfileImporter, bumps each stored revision
 * and, when auditing is on, records before/after XML. Every endpoint first checks the caller
 * through isSystemOrJiraAdmin or isAuthorized from AbstractJEMHResource and answers 401 with no
 * body when that fails. Custom fields are created through Jira's CustomFieldService in a
 * validate-then-create pair, and each new field is then placed on the first tab of every field
 * screen.
 */
package com.rentavan.jira.emh.rest.api.config;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.customfield.CreateValidationResult;
import com.atlassian.jira.bc.customfield.CustomFieldDefinition;
import com.atlassian.jira.bc.customfield.CustomFieldService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;
import com.rentavan.jira.emh.api.export.beans.ProfileImportFixBean;
import com.rentavan.jira.emh.api.integration.IJEMHIntegrationTestHarness;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.CustomFieldBean;
import com.rentavan.jira.emh.rest.ui.model.EmailOnlyUserConfigBean;
import com.rentavan.jira.emh.rest.ui.model.EmailUserCustomFieldAutoCreationBean;
import com.rentavan.jira.emh.rest.ui.model.MinimalProfileBean;
import com.rentavan.jira.emh.rest.ui.model.ProfileCreationBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.rest.ui.model.form.FormResult;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileImporter;
import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@Path("/api/profile")
public class ProfileResource extends AbstractJEMHResource {

    private static final Logger LOG = Logger.getLogger(ProfileResource.class);

    private IJEMHActiveObjectService fAos;
    private IJEMHIntegrationTestHarness fIth;
    private JiraStaticAccessor fJsa;
    private JEMHDataService fData;
    private JiraDataAccessor fJiraDataAccessor;
    private PluginLicenseManager fPlm;
    private ProfileService fProfileService;
    /**
     * Unlike most collaborators, this manager and fUserManager are not constructor parameters; the
     * constructor fetches them once from ComponentAccessor, and the lookup, validation and
     * creation helpers below reuse them.
     */
    private CustomFieldManager fCustomFieldManager;
    private UserManager fUserManager;
    private CustomFieldService fCustomFieldService;
    private JiraAuthenticationContext fJiraAuthContext;
    private ProfileAuditingService fProfileAuditingService;
    private JEMHModuleFactory fJemhModuleFactory;
    private IJEMHVelocityManager fVelocityManager;
    private IJEMHCacheManager fCacheManager;
    private IJEMHAdviceManager fAdviceManager;

    /**
     * These are the names autoCreateEmailCustomFields looks up before creating anything. An
     * existing field with the same name and a matching type key is reused instead of being
     * duplicated.
     */
    private static final String EMAIL_SENDER_NAME_CF_DEFAULT_NAME = "Email Sender Name";
    private static final String EMAIL_SENDER_ADDRESS_CF_DEFAULT_NAME = "Email Sender Address";
    private static final String EMAIL_PARTICIPANTS_CF_DEFAULT_NAME = "Email Participants";

    /**
     * doUpdateProfileFromXML parses an upload as a profile group when this marker appears in it,
     * and as a single profile otherwise. The test is a plain substring match, so the element must
     * appear in exactly this form.
     */
    private static final String PROFILE_GROUP_STR = "<ProfileGroup>";

    /**
     * These keys are only compared against CustomFieldType.getKey() when looking up existing
     * fields. Creation picks its type by class (RenderableTextCFType or TextAreaCFType), so a
     * created field is found again later only if that class reports the same key.
     */
    private static final String TEXT_FIELD_CF_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:textfield";
    private static final String TEXT_AREA_CF_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:textarea";

    public ProfileResource(
            IJEMHActiveObjectService aos,
            JEMHDataService data,
            JiraDataAccessor jda,
            JiraStaticAccessor jsa,
            IJEMHIntegrationTestHarness ith,
            @ComponentImport PluginLicenseManager plm,
            ProfileService profileService,
            @ComponentImport CustomFieldService customFieldService,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            ProfileAuditingService profileAuditingService,
            JEMHModuleFactory jemhModuleFactory,
            IJEMHVelocityManager velocityManager,
            IJEMHCacheManager cacheManager,
            IJEMHAdviceManager adviceManager) {

        // The superclass gets its authentication context and permission managers straight from
        // ComponentAccessor. The injected jiraAuthenticationContext is kept only in
        // fJiraAuthContext, which custom field creation and ProfileImporter use.
        super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(),
                ComponentAccessor.getGlobalPermissionManager(),
                ComponentAccessor.getPermissionManager(),
                plm, velocityManager);

        this.fAos = aos;
        this.fJsa = jsa;
        this.fIth = ith;
        this.fPlm = plm;
        this.fJiraDataAccessor = jda;
        this.fData = data;
        this.fProfileService = profileService;
        this.fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
        this.fUserManager = ComponentAccessor.getUserManager();
        this.fCustomFieldService = customFieldService;
        this.fJiraAuthContext = jiraAuthenticationContext;
        this.fProfileAuditingService = profileAuditingService;
        this.fJemhModuleFactory = jemhModuleFactory;
        this.fVelocityManager = velocityManager;
        this.fCacheManager = cacheManager;
        this.fAdviceManager = adviceManager;
    }

    /**
     * Installs a new profile from the multipart form field profileXml. It answers 200 without a
     * body on success and 500 when the profile manager raises RemoteException.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path("/create")
    @RequiresXsrfCheck
    public Response doCreateProfile(@FormDataParam("profileXml") String mimeHeaderWithXml) {
        Response response = null;

        boolean isSystemAdmin = this.isSystemOrJiraAdmin();
        if (!isSystemAdmin) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        // The flag is fixed to true, so every profile installed through this endpoint is requested
        // with a default notification scheme; what that involves is decided inside installProfile.
        boolean addDefaultNotificationScheme = true;

        try {

            // The extracted XML is re-encoded as UTF-8 into a stream before the profile manager
            // parses and stores it. The returned bean carries the id and name of the new profile,
            // which are used only for logging.
            ProfileBean profileBean =  fIth.getProfileManager().installProfile(
                	// strip MIME header and footer
                	IOUtils.toInputStream(getProfileXML(mimeHeaderWithXml), StandardCharsets.UTF_8), 
                	addDefaultNotificationScheme);

            response = Response.ok().build();
            LOG.debug("createProfile() [id=" + profileBean.getProfileId()
                    + ",name=" + profileBean.getName() + "] created");

        } catch (RemoteException e) {
            // Only RemoteException is mapped to 500 here. The IllegalStateException that
            // getProfileXML throws when the closing boundary is missing propagates out of this
            // method instead.
            LOG.debug("createProfile() Failed : " + e.getLocalizedMessage());
            response = Response.serverError().build();
        }

        return response;
    }
    
    // strip multi-part MIME header and footer
    private String getProfileXML(String mimeHeaderWithXml) {
        // The first line, up to the first '\n' and trimmed of the trailing '\r', is taken as the
        // multipart boundary. For a body starting "--abc\r\n", line1 is "--abc", and the closing
        // marker searched for next is "--abc--". The body must contain at least one '\n'; with
        // none, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        String line1 = mimeHeaderWithXml.substring(0, mimeHeaderWithXml.indexOf('\n')).trim();

        // The end index is the first occurrence of boundary plus "--" anywhere in the body. The
        // returned span stops just before it, so the closing boundary and anything after it are
        // dropped.
        int endIdx = mimeHeaderWithXml.indexOf(line1 + "--");
        if (endIdx == -1) {
        	throw new IllegalStateException("No ending mime part found : " + line1 + "--");
        }
        
        // The XML begins at the first "<?xml" declaration, which drops the part headers between
        // the boundary and the declaration. Trimming then removes the CRLF before the closing
        // boundary. For "--abc\r\nContent-Type: text/xml\r\n\r\n<?xml
        // version=\"1.0\"?><P/>\r\n--abc--" the result is "<?xml version=\"1.0\"?><P/>". Without a
        // declaration, xmlstart is -1 and substring throws.
        int xmlstart = mimeHeaderWithXml.indexOf("<?xml");
        return mimeHeaderWithXml.substring(xmlstart, endIdx).trim();
    }

    /**
     * Update an existing profile from a profile XML file
     *
     * @param mimeHeaderWithXml multi-part MIME content holding the profile XML
     * @return Response
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path("/update")
    @RequiresXsrfCheck
    public Response doUpdateProfile(@FormDataParam("profileXml") String mimeHeaderWithXml) {
        Response response = null;

        boolean isSystemAdmin = this.isSystemOrJiraAdmin();
        if (!isSystemAdmin) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        // Here the exporter serves only as a parser. buildProfileBean turns the XML into a
        // ProfileBean, including the profile id written in the XML.
        ProfileExporter exporter = new ProfileExporter(fAos, fJsa, fPlm,
                fJiraDataAccessor, fData, fVelocityManager, fAdviceManager);

        try {
        	String profileXml = getProfileXML(mimeHeaderWithXml);

        	
            ProfileBean profileBean = exporter.buildProfileBean(profileXml);
            
            // The target is chosen by the id inside the uploaded XML, not by any request
            // parameter. The upload therefore decides which stored profile is overwritten.
            int beanProfileId = profileBean.getProfileId();

            JEMHProfileEntity e = fAos.getProfileById(beanProfileId);

            // A missing profile yields 304 Not Modified rather than an error status, and no update
            // is attempted.
            if (e == null) {
                LOG.error("== PROFILE#"+beanProfileId+" NOT FOUND, NO UPDATE PERFORMED ==");
                response = Response.notModified().build();
            } else {
                // This path goes through the integration harness's profile manager. Unlike
                // /updateFromXml, it neither increments the revision nor writes audit records
                // here.
                fIth.getProfileManager().updateProfile(profileBean);
                response = Response.ok().build();
                LOG.debug("doUpdateProfile() Updated stored Profile [id=" + e.getID() + ", name=" + e.getName() + "] configuration from XML");
            }
        } catch (JAXBException e) {
            response = Response.serverError().build();
            LOG.error("doUpdateProfile() failed due to a parse error: " + e.getLocalizedMessage(), e);
        } catch (RemoteException e) {
            response = Response.serverError().build();
            LOG.error("doUpdateProfile() failed: " + e.getLocalizedMessage(), e);
        }

        return response;
    }

    /**
     * Update an existing profile in the database from an XML file
     *
     * @param hsr               servlet request
     * @param profileFile       uploaded multi-part content holding the profile XML
     * @param profileToUpdateId ID of the profile to be updated
     * @return Response
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/updateFromXml")
    @RequiresXsrfCheck
    public Response doUpdateProfileFromXML(@Context HttpServletRequest hsr,
                                           @FormDataParam("profileXml") InputStream profileFile,
                                           @QueryParam("profileId") int profileToUpdateId) {
        boolean isSystemAdmin = this.isSystemOrJiraAdmin();
        if (!isSystemAdmin) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        FormMessage returnResponse = new FormMessage();
        Response response;
        try {
            // The whole upload is read into memory before decoding, so the size of the file bounds
            // the memory used per request.
            byte[] profileByte = IOUtils.toByteArray(profileFile);
            // Bytes are decoded as UTF-8 here, matching the /create endpoint, which re-encodes
            // its XML as UTF-8.
            String profileWithHeaders = new String(profileByte, StandardCharsets.UTF_8);
            
            // strip MIME headers and footers.
            String profileStr = getProfileXML(profileWithHeaders);

            // A blank extraction is answered with 400 and a form message instead of being passed
            // to the parser.
            if (!profileStr.trim().isEmpty()) {
                try {

                    // A new exporter is built per request and passed into updateProfile. The same
                    // instance both parses the upload here and renders the before/after XML for
                    // auditing there.
                    ProfileExporter exporter = new ProfileExporter(fAos, fJsa, fPlm,
                            fJiraDataAccessor, fData, fVelocityManager, fAdviceManager);

                    // Exactly one of the two bean arguments passed to updateProfile is non-null.
                    // updateProfile relies on this to choose between its group and single-profile
                    // branches.
                    if (!profileStr.contains(PROFILE_GROUP_STR)) {
                        ProfileBean profileBean = exporter.buildProfileBean(profileStr);
                        response = updateProfile(profileToUpdateId, profileBean, null, exporter);
                    } else {
                        ProfileGroupBean profileGroupeBean = exporter.buildProfileGroup(profileStr);
                        response = updateProfile(profileToUpdateId, null, profileGroupeBean, exporter);
                    }

                } catch (JAXBException e) {
                    returnResponse.setType(FormMessageType.ERROR);
                    returnResponse.setMessage("Profile update failed; exception: " + e + " | Please consult JEMH logs for more info");
                    response = Response.serverError().entity(returnResponse).build();
                }
            } else {
                returnResponse.setType(FormMessageType.ERROR);
                returnResponse.setMessage("Unable to extract the XML file, please consult JEMH logs");
                response = Response.status(Response.Status.BAD_REQUEST).entity(returnResponse).build();
            }
        } catch (Exception e) {
            returnResponse.setType(FormMessageType.ERROR);
            returnResponse.setMessage("Profile update failed; exception: " + e + " | Please consult JEMH logs for more info");
            response = Response.serverError().entity(returnResponse).build();

        }

        return response;
    }

    /**
     * Update an individual profile or a profile group.
     *
     * @param profileToUpdateId ID of the profile to be updated in the database
     * @param profileBean       Profile bean
     * @param profileGroupBean  Profile group bean
     * @param exporter          Exporter
     * @return Response
     * @throws JAXBException
     */
    private Response updateProfile(final int profileToUpdateId, ProfileBean profileBean, ProfileGroupBean profileGroupBean, ProfileExporter exporter) throws JAXBException {
        FormMessage returnResponse = new FormMessage();
        // The tracker exists only when auditing is enabled, and a null tracker skips every audit
        // call below. In the group branch one tracker instance is reused, with its id and
        // before/after XML overwritten for each profile.
        ProfileAuditTracker profileAuditTracker = null;
        if (fProfileAuditingService.isProfileAuditingEnabled()) {
            profileAuditTracker = new ProfileAuditTracker();
        }
        ProfileImporter profileImporter = new ProfileImporter(fJemhModuleFactory,
                fAos, fJsa, fJiraAuthContext, fCacheManager);

        // The flag stays false unless a profile is actually written, and it alone picks between
        // the 200 and 400 answers. An id mismatch therefore gets the same 400 message as a group
        // that was skipped.
        boolean profileUpdated = false;

        // A null profileBean means the caller parsed a ProfileGroupBean, which is then expected to
        // be non-null.
        if (profileBean == null) { // Update a set of profiles which belong to the same group ID
            fAos.getProfileById(profileToUpdateId);
            List<ProfileBean> profiles = profileGroupBean.getProfiles();
            for (ProfileBean prof : profiles) {
                // The group is applied only when the requested id is that of the group's default
                // profile. Example: for group members 5 (default) and 6, a request for 5 updates
                // both 5 and 6, while a request for 6 updates nothing and gets 400.
                if (profileToUpdateId == prof.getProfileId() && prof.isGroupDefault()) { // Default profile within the group found
                    // If any member of the group has no stored entity, the group is skipped before
                    // anything is written and the 400 answer follows.
                    if (profiles.stream().anyMatch(p -> fAos.getProfileById(p.getProfileId()) == null)) {
                        break;
                    }
                    for (ProfileBean profile : profiles) {
                        profileUpdated = true;
                        // Audit 'Before Update' Profile
                        JEMHProfileEntity profileBefore = fAos.getProfileById(profile.getProfileId());
                        // The before-snapshot must be taken before the importer runs. The same id
                        // is re-read afterwards for the after-snapshot, so capturing it later
                        // would make both snapshots identical.
                        if (profileAuditTracker != null) {
                            profileAuditTracker.setProfileId(profileBefore.getID());
                            profileAuditTracker.setProfileXmlBeforeUpdate(exporter.exportForDiff(profileBefore));
                        }
                        // Each profile gets its own new ProfileImportFixBean rather than sharing
                        // one across the group.
                        profileImporter.updateProfile(profile, new ProfileImportFixBean());
                        //Audit 'After Update' Profile
                        JEMHProfileEntity profileAfter = fAos.getProfileById(profile.getProfileId());
                        // The revision is incremented on the entity re-read after the import and
                        // persisted by save(). Each applied profile therefore moves its revision
                        // up by one, e.g. from 3 to 4.
                        profileAfter.setRevision(profileAfter.getRevision() + 1);
                        profileAfter.save();
                        if (profileAuditTracker != null) {
                            profileAuditTracker.setProfileXmlAfterUpdate(exporter.exportForDiff(profileAfter));
                            // One audit record is written per profile, so a group of three yields
                            // three update audits.
                            fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
                        }
                    }

                    // The scan ends once the default profile is found, so the group is applied at
                    // most once per request.
                    break;
                }

            }

        } else { // Update an individual profile
            // The id in the XML must equal the profileId query parameter; otherwise nothing is
            // written and the 400 below is returned.
            if (profileToUpdateId == profileBean.getProfileId()) {
                profileUpdated = true;
                // Audit 'Before Update' Profile
                JEMHProfileEntity profileBefore = fAos.getProfileById(profileBean.getProfileId());
                if (profileAuditTracker != null) {
                    profileAuditTracker.setProfileId(profileBefore.getID());
                    profileAuditTracker.setProfileXmlBeforeUpdate(exporter.exportForDiff(profileBefore));
                }
                profileImporter.updateProfile(profileBean, new ProfileImportFixBean());
                // Audit 'After Update' Profile
                JEMHProfileEntity profileAfter = fAos.getProfileById(profileBean.getProfileId());
                // As in the group branch, the revision bump happens after the import on the
                // freshly read entity, and is saved before the after-snapshot is rendered.
                profileAfter.setRevision(profileAfter.getRevision() + 1);
                profileAfter.save();
                if (profileAuditTracker != null) {
                    profileAuditTracker.setProfileXmlAfterUpdate(exporter.exportForDiff(profileAfter));
                    fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
                }
            }
        }
        Response response;
        if (profileUpdated) {
            returnResponse.setType(FormMessageType.SUCCESS);
            returnResponse.setMessage("Profile update successfully");
            response = Response.ok().entity(returnResponse).build();
        } else {
            returnResponse.setType(FormMessageType.ERROR);
            returnResponse.setMessage("Profile ID (from XML) does not match against the Existing Profile");
            response = Response.status(Response.Status.BAD_REQUEST).entity(returnResponse).build();
        }
        return response;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/list")
    @RequiresXsrfCheck
    public Response getProfileList() {
        // Profile listing is limited to system or Jira admins, while profile creation below only
        // needs isAuthorized.
        boolean isSystemAdmin = this.isSystemOrJiraAdmin();
        if (!isSystemAdmin) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        List<JEMHProfileEntity> allProfiles = fAos.getAllProfiles();
        // Each stored profile is mapped to a MinimalProfileBean, with no filtering or sorting
        // beyond what getAllProfiles returns.
        List<MinimalProfileBean> entityResponse = allProfiles.stream()
                .map(MinimalProfileBean::new)
                .collect(Collectors.toList());
        return Response.ok(entityResponse).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/createProfile")
    @RequiresXsrfCheck
    public Response createProfile(final ProfileCreationBean bean) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        if (bean != null) {
            FormResult formResult = new FormResult();
            // Creation has two stages: validateCreate first, then createProfile fed with its
            // validation result. Errors from either stage come back as FormResult messages with
            // 400, and the creation is audited only after both stages succeed.
            ProfileService.CreateProfileValidationResult validationResult = fProfileService.validateCreate(bean);
            if (validationResult.isValid()) {
                ProfileService.ProfileCreationResult profileCreationResult = fProfileService.createProfile(validationResult);
                if (profileCreationResult.isValid()) {
                    auditProfileCreation(profileCreationResult);
                    return Response.ok(profileCreationResult.getProfileBean()).build();
                } else {
                    formResult.addMessages(profileCreationResult.getErrors());
                    return Response.status(Response.Status.BAD_REQUEST).entity(formResult).build();
                }
            } else { // create validation is invalid
                formResult.addMessages(validationResult.getErrors());
                return Response.status(Response.Status.BAD_REQUEST).entity(formResult).build();
            }
        }
        // A missing request body gets 400 with no entity.
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * Audit the creation of a profile, if profile auditing is enabled
     *
     * @param profileCreationResult result of the profile creation
     */
    private void auditProfileCreation(final ProfileService.ProfileCreationResult profileCreationResult) {
        // The creation audit records only the new profile's id, with no XML snapshot. It is
        // skipped when auditing is off or when the result carries no bean.
        if (fProfileAuditingService.isProfileAuditingEnabled()) {
            ProfileBean profileBean = profileCreationResult.getProfileBean();
            if (profileBean != null) {
                int profileId = profileBean.getProfileId();
                ProfileAuditTracker profileAuditTracker = new ProfileAuditTracker();
                profileAuditTracker.setProfileId(profileId);
                fProfileAuditingService.auditProfileCreation(profileAuditTracker);
            }
        }
    }

    @GET
    @Path("/validateMailboxAddress")
    @RequiresXsrfCheck
    public Response validateMailboxAddress(@QueryParam("mailboxAddress") String mailboxAddress,
                                           @QueryParam("mailboxAddressType") String mailboxAddressType) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        boolean isValid = false;
        // A mailboxAddressType of "plain", in any case, checks the value as an internet address;
        // any other type, including null, checks it as a regular expression. A null address stays
        // false. Either way the answer is 200 with a boolean body, e.g. address "a@b" with type
        // "PLAIN" goes through isValidInternetAddress.
        if (mailboxAddress != null) {
            if ("plain".equalsIgnoreCase(mailboxAddressType)) {
                isValid = fProfileService.isValidInternetAddress(mailboxAddress);
            } else {
                isValid = fProfileService.isValidRegExp(mailboxAddress);
            }
        }

        return Response.ok(isValid).build();
    }

    @RequiresXsrfCheck
    @POST
    @Path("emailCustomField")
    public Response createEmailCustomFields(
            @QueryParam("type") String cfType,
            @QueryParam("name") String cfName) {

        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        // Both query parameters are required. "singleLineText" creates a text field and
        // "multiLineText" a text area. Any other type leaves createdCustomField null and returns
        // 400 with a FormResult that has had nothing added. Success returns 201 with the new
        // field's id as the entity.
        if (cfType != null && cfName != null) {
            FormResult formResult = new FormResult();
            CustomField createdCustomField = null;
            if (cfType.equals("singleLineText")) {
                createdCustomField = createTextFieldCF(cfName);
            } else if (cfType.equals("multiLineText")) {
                createdCustomField = createTextAreaCF(cfName);
            }
            if (createdCustomField != null) {
                return Response.status(Response.Status.CREATED).entity(createdCustomField.getId()).build();
            } else {
                return Response.status(Response.Status.BAD_REQUEST).entity(formResult).build();
            }
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @RequiresXsrfCheck
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/autoCreateEmailCustomFields")
    public Response autoCreateEmailCustomFields() {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        FormResult formResult = new FormResult();
        CustomField emailSenderNameCf = null;
        CustomField emailSenderAddressCf = null;
        CustomField emailParticipantsCf = null;

        // Lookups run first so that repeated calls reuse existing fields. Sender name and address
        // must match the single-line key, and participants the text-area key.
        emailSenderNameCf = findExistingTextFieldCustomFieldByName(EMAIL_SENDER_NAME_CF_DEFAULT_NAME);
        emailSenderAddressCf = findExistingTextFieldCustomFieldByName(EMAIL_SENDER_ADDRESS_CF_DEFAULT_NAME);
        emailParticipantsCf = findExistingTextAreaCustomFieldByName(EMAIL_PARTICIPANTS_CF_DEFAULT_NAME);


        // Each failed creation adds its own error without stopping the others. A partial run can
        // therefore leave some fields created while still returning 400.
        if (emailSenderNameCf == null) {
            emailSenderNameCf = createTextFieldCF(EMAIL_SENDER_NAME_CF_DEFAULT_NAME);
            if (emailSenderNameCf == null) {
                formResult.addMessage(new FormMessage(FormMessageType.ERROR, "Email sender name Custom Field was not successfully created"));
            }
        }

        if (emailSenderAddressCf == null) {
            emailSenderAddressCf = createTextFieldCF(EMAIL_SENDER_ADDRESS_CF_DEFAULT_NAME);
            if (emailSenderAddressCf == null) {
                formResult.addMessage(new FormMessage(FormMessageType.ERROR, "Email sender address Custom Field was not sucessfully created"));
            }
        }

        if (emailParticipantsCf == null) {
            emailParticipantsCf = createTextAreaCF(EMAIL_PARTICIPANTS_CF_DEFAULT_NAME);
            if (emailParticipantsCf == null) {
                formResult.addMessage(new FormMessage(FormMessageType.ERROR, "Email participants Custom Field was not successfully created"));
            }
        }

        // The bean is assembled whatever the outcome, but it is returned only when no error was
        // added. Otherwise the 400 body carries just the error messages.
        EmailUserCustomFieldAutoCreationBean bean = new EmailUserCustomFieldAutoCreationBean();
        bean.setEmailSenderNameCf(CustomFieldBean.forCustomField(emailSenderNameCf));
        bean.setEmailSenderAddressCf(CustomFieldBean.forCustomField(emailSenderAddressCf));
        bean.setEmailParticipantsCf(CustomFieldBean.forCustomField(emailParticipantsCf));

        if (formResult.isSuccess()) {
            return Response.ok(bean).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity(formResult).build();
        }
    }

    private CustomField findExistingTextFieldCustomFieldByName(String customFieldName) {
        return findExistingCustomFieldByNameAndType(customFieldName, TEXT_FIELD_CF_TYPE);
    }

    private CustomField findExistingTextAreaCustomFieldByName(String customFieldName) {
        return findExistingCustomFieldByNameAndType(customFieldName, TEXT_AREA_CF_TYPE);
    }

    /**
     * Only the first field with the given name is examined. If its type key differs, null is
     * returned even when a later field of that name matches. Example: with two fields named "Email
     * Participants", a textfield first and a textarea second, the textarea lookup yields null and
     * autoCreateEmailCustomFields creates another field.
     */
    private CustomField findExistingCustomFieldByNameAndType(String customFieldName, String customFieldType) {
        CustomField matchingCustomField = null;
        Collection<CustomField> existingEmailSenderNameCfs = fCustomFieldManager.getCustomFieldObjectsByName(customFieldName);
        if (!existingEmailSenderNameCfs.isEmpty()) {
            CustomField firstCustomField = existingEmailSenderNameCfs.iterator().next();
            if (firstCustomField.getCustomFieldType().getKey().equals(customFieldType)) {
                matchingCustomField = firstCustomField;
            }
        }
        return matchingCustomField;
    }

    @RequiresXsrfCheck
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/{profileId}/emailOnlyUserConfiguration/")
    public Response updateEmailOnlyUserConfiguration(@PathParam("profileId") int profileId,
                                                     final EmailOnlyUserConfigBean emailOnlyUserConfigBean, @QueryParam("atl_token") String atlToken) {

        // Two separate checks both give 401: caller authorization, then the atl_token query
        // parameter through isTokenValid.
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        if (!isTokenValid(atlToken)) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        FormResult formResult = new FormResult();
        Response response;
        JEMHProfileEntity matchingProfile = fAos.getProfileById(profileId);
        if (matchingProfile != null) {
            // Both validators append to the same FormResult, so the client sees every problem at
            // once. The configuration is written only when neither added a message.
            validateEmailOnlyUserDefaultReporter(emailOnlyUserConfigBean, formResult);
            validateEmailOnlyUserCustomFields(emailOnlyUserConfigBean, formResult);

            if (formResult.isSuccess()) {
                // Sender address maps to the AssignNonJiraUserEmailCF setting, sender name to
                // AssignNonJiraUserNameCF and participants to CCHandlingNonJiraUsersCF. The
                // reporter's user key is stored through setReporterUserName.
                JEMHConfigEntity configEntity = matchingProfile.getConfiguration();
                configEntity.setAssignNonJiraUserEmailCF(emailOnlyUserConfigBean.getEmailSenderAddressCfId());
                configEntity.setAssignNonJiraUserNameCF(emailOnlyUserConfigBean.getEmailSenderNameCfId());
                configEntity.setCCHandlingNonJiraUsersCF(emailOnlyUserConfigBean.getEmailParticipantsCfId());
                configEntity.setReporterUserName(emailOnlyUserConfigBean.getDefaultReporterUserkey());
                fAos.saveJEMHConfigEntity(configEntity, matchingProfile);
                response = Response.ok().build();
            } else {
                response = Response.status(Response.Status.BAD_REQUEST).entity(formResult).build();
            }
        } else {
            // An unknown profile id is answered with 400 and a message, not 404.
            formResult.addMessage(new FormMessage(FormMessageType.ERROR, "Profile with ID: " + profileId + " was not found."));
            response = Response.status(Response.Status.BAD_REQUEST).entity(formResult).build();
        }

        return response;
    }

    private void validateEmailOnlyUserDefaultReporter(EmailOnlyUserConfigBean emailOnlyUserConfigBean, FormResult formResult) {
        // The reporter is required and is resolved as a user key through getUserByKey, not as a
        // username.
        String defaultReporterUserkey = emailOnlyUserConfigBean.getDefaultReporterUserkey();
        if (defaultReporterUserkey == null) {
            formResult.addMessage(new FormMessage(FormMessageType.ERROR, "Default reporter is required."));
        } else {
            ApplicationUser matchingUser = fUserManager.getUserByKey(defaultReporterUserkey);
            if (matchingUser == null) {
                formResult.addMessage(new FormMessage(FormMessageType.ERROR, "User with key: " + defaultReporterUserkey + " could not be found."));
            }
        }
    }

    private void validateEmailOnlyUserCustomFields(EmailOnlyUserConfigBean emailOnlyUserConfigBean, FormResult formResult) {
        String emailSenderAddressCfId = emailOnlyUserConfigBean.getEmailSenderAddressCfId();
        String emailSenderNameCfId = emailOnlyUserConfigBean.getEmailSenderNameCfId();
        String emailParticipantsCfId = emailOnlyUserConfigBean.getEmailParticipantsCfId();

        // Each id is only checked for existence, not for its field type. Each missing field adds
        // its own message, e.g. two unknown ids give two errors.
        if (!fCustomFieldManager.exists(emailSenderAddressCfId)) {
            formResult.addMessage(new FormMessage(FormMessageType.ERROR, "Email Sender Address Custom Field with ID: " + emailSenderAddressCfId + " was not found."));
        }

        if (!fCustomFieldManager.exists(emailSenderNameCfId)) {
            formResult.addMessage(new FormMessage(FormMessageType.ERROR, "Email Sender Name Custom Field with ID: " + emailSenderNameCfId + " was not found."));
        }

        if (!fCustomFieldManager.exists(emailParticipantsCfId)) {
            formResult.addMessage(new FormMessage(FormMessageType.ERROR, "Email Participants Custom Field with ID: " + emailParticipantsCfId + " was not found."));
        }
    }

    private CustomField createTextAreaCF(String name) {
        CustomField customField = null;
        // A null name skips creation and returns null without touching screens.
        if (name != null) {
            CustomFieldType<?, ?> cft = null;
            List<CustomFieldType<?, ?>> types = fCustomFieldManager.getCustomFieldTypes();
            // The first registered type that is an instance of TextAreaCFType, subclasses
            // included, is used, in the order getCustomFieldTypes returns.
            for (CustomFieldType<?, ?> aType : types) {
                if (aType instanceof TextAreaCFType) {
                    cft = aType;
                    break;
                }
            }

            // A missing type throws rather than returning null, so callers see an exception
            // instead of the null that marks a failed validation or creation.
            if (cft == null) {
                throw new IllegalStateException("Did not find TextAreaCFType");
            }

            // The field gets a global context covering all issue types. Only its type, name and
            // fixed description vary with the call.
            CustomFieldDefinition customFieldDefinition = CustomFieldDefinition.builder()
                    .cfType(cft.getKey())
                    .isAllIssueTypes(true)
                    .isGlobal(true)
                    .name(name)
                    .description("JEMH Email only user custom field created by first run wizard")
                    .build();
            // Validation runs as the logged-in user, and its result feeds create(). A failure at
            // either stage silently leaves the result null, with no error detail passed on.
            ServiceOutcome<CreateValidationResult> validateServiceOutcome = fCustomFieldService.validateCreate(fJiraAuthContext.getLoggedInUser(), customFieldDefinition);
            if (validateServiceOutcome.isValid()) {
                CreateValidationResult createValidationResult = validateServiceOutcome.getReturnedValue();
                ServiceOutcome<CustomField> createServiceOutcome = fCustomFieldService.create(createValidationResult);
                if (createServiceOutcome.isValid()) {
                    customField = createServiceOutcome.getReturnedValue();
                }
            }
        }

        // Only a field that was actually created is added to screens.
        if (customField != null) {
            associateCustomFieldWithAllScreens(customField);
        }

        return customField;
    }

    private CustomField createTextFieldCF(String name) {
        CustomField customField = null;
        if (name != null) {
            CustomFieldType<?, ?> cft = null;
            List<CustomFieldType<?, ?>> types = fCustomFieldManager.getCustomFieldTypes();
            for (CustomFieldType<?, ?> aType : types) {
                // The first registered type that is an instance of RenderableTextCFType is used.
                // Its key is not compared with TEXT_FIELD_CF_TYPE.
                if (aType instanceof RenderableTextCFType) {
                    cft = aType;
                    break;
                }
            }

            if (cft == null) {
                throw new IllegalStateException("Did not find text field");
            }

            CustomFieldDefinition customFieldDefinition = CustomFieldDefinition.builder()
                    .cfType(cft.getKey())
                    .isAllIssueTypes(true)
                    .isGlobal(true)
                    .name(name)
                    .description("JEMH Email only user custom field created by first run wizard")
                    .build();
            // Validation and creation follow the same validate-then-create pair as text areas, and
            // a failure at either stage again yields null.
            ServiceOutcome<CreateValidationResult> validateServiceOutcome = fCustomFieldService.validateCreate(fJiraAuthContext.getLoggedInUser(), customFieldDefinition);
            if (validateServiceOutcome.isValid()) {
                CreateValidationResult createValidationResult = validateServiceOutcome.getReturnedValue();
                ServiceOutcome<CustomField> createServiceOutcome = fCustomFieldService.create(createValidationResult);
                if (createServiceOutcome.isValid()) {
                    customField = createServiceOutcome.getReturnedValue();
                }
            }
        }

        if (customField != null) {
            associateCustomFieldWithAllScreens(customField);
        }
        return customField;
    }

    private void associateCustomFieldWithAllScreens(CustomField customField) {
        // The field is added by id to the first tab (index 0) of every screen with at least one
        // tab. Screens that are null or have no tabs are skipped, so of three screens where one
        // has no tabs, two receive the field.
        Collection<FieldScreen> fieldScreens = ComponentAccessor.getFieldScreenManager().getFieldScreens();
        for (FieldScreen screen : fieldScreens) {
            if (screen != null && screen.getTabs() != null && !screen.getTabs().isEmpty()) {
                FieldScreenTab tab = screen.getTab(0);
                tab.addFieldScreenLayoutItem(customField.getId());
            }
        }
    }
}
