/*
 * Serves REST endpoints that expose incoming-mail audit events scoped to a single project:
 * reanimating an event for reprocessing, returning an event's report, summary or parsed mail
 * detail, polling the newest events, running filtered searches, and copying an event's stored mail
 * into a new test-case email. Each endpoint first looks up the project by key through getProject
 * and requires the caller to be a project admin or a system/Jira admin. Endpoints that act on one
 * event also compare the event's issue key prefix with the project key through isIssueInProject.
 * Events come from the active-object service and raw mail bytes from the data service. List
 * results hide the profile ID from callers who are not system or Jira admins.
 */
package com.rentavan.jira.emh.rest.project.auditing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingStatus;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.rest.ui.model.AuditEventEntityBean;
import com.rentavan.jira.emh.rest.ui.model.EmailDetailEntity;
import com.rentavan.jira.emh.service.IJEMHAuditReProcessingManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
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
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Resource for auditing/historical data about incoming emails.
 */
@Path("/project/auditing/auditevent")
public class ProjectAuditingResource extends AbstractJEMHResource
{
    private static final Logger LOG = Logger.getLogger(ProjectAuditingResource.class);

    private IJEMHActiveObjectService fAos;


    private JEMHDataService fDataService;
    private ProjectManager fProjectManager;
    private I18nHelper fI18n;
    private IJEMHAuditReProcessingManager fReprocessingManager;

    /**
     * Most collaborators are injected, but the authentication context and permission manager are
     * taken from ComponentAccessor and passed to the superclass, which the permission helpers such
     * as isProjectAdmin and isSystemOrJiraAdmin rely on.
     */
    public ProjectAuditingResource(final IJEMHActiveObjectService aos,
        final JEMHDataService data,
        final JiraDataAccessor jda,
        final @ComponentImport I18nHelper i18n,
        final @ComponentImport GlobalPermissionManager globalPermissionManager,
        final IJEMHAuditReProcessingManager reprocessingManager,
        final @ComponentImport PluginLicenseManager pluginLicenseManager,
        final IJEMHVelocityManager velocityManager,
        final @ComponentImport ProjectManager projectManager){
        super(aos, data, jda,
            ComponentAccessor.getJiraAuthenticationContext(),
            globalPermissionManager,
            ComponentAccessor.getPermissionManager(),
            pluginLicenseManager,
            velocityManager);
        // The data service, active-object service, project manager, i18n helper and reprocessing
        // manager are kept in this class's own fields for use by the endpoints below.
        this.fDataService = data;
        this.fAos = aos;
        this.fProjectManager = projectManager;
        this.fI18n = i18n;
        this.fReprocessingManager = reprocessingManager;
    }

    /**
     * Queues an audit event for reanimation; the event ID and XSRF token arrive as query
     * parameters rather than form fields.
     */
    @POST
    
    @Path("/reprocessing/reanimate")
    public Response doReanimate(
        final @Context HttpServletRequest req,
        final @QueryParam("projectKey") String projectKey,
        final @QueryParam ("id") int eventId,
        final @QueryParam ("atl_token") String atl_token) {

        Response response = null;
        final Project project = getProject(projectKey);
        // The grouping is (system/Jira admin OR (project admin AND event in project)) AND valid
        // token. A system admin may therefore reanimate any event, while a project admin is
        // limited to events whose issue key is absent or belongs to this project. Both still need
        // a valid atl_token.
        if ((isSystemOrJiraAdmin() || (isProjectAdmin(project) && isAuditEventInProject(eventId, project))) && isTokenValid(atl_token)){

            fReprocessingManager.reanimate(eventId);
            response = Response.ok().build();
        }
        else{
            // A failed permission or token check returns 401 with an empty body, so the caller
            // cannot tell which check failed.
            response = Response.noContent().status(Status.UNAUTHORIZED).build();
        }
        return response;
    }

    /**
     * Returns only the event's report text, whereas getSummary serializes the whole bean.
     */
    @GET
    
    @Path("/report/{projectkey}/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReport(
        @PathParam("projectkey") final String projectkey,
        @PathParam("id") final Integer id) {
        Response response = null;
        final Project project = getProject(projectkey);
        if (isProjectAdmin(project) || isSystemOrJiraAdmin()){
            final JEMHAuditEventEntity entity = fAos.getAuditEventById(id);
            // The event is exposed only if its created, commented or updated issue string starts
            // with this project's key. An event that has none of these, or whose project lookup
            // returned null, yields 401 even for a system admin.
            if (entity != null &&
                (isIssueInProject(entity.getCreatedIssues(), project) ||
                isIssueInProject(entity.getCommentedIssues(), project) ||
                isIssueInProject(entity.getUpdatedIssues(), project))
                ) {
                final AuditEventEntityBean eventBean = new AuditEventEntityBean(entity);
                response = Response.ok(eventBean.getReport()).build();
            }
            else{
                response = Response.noContent().status(Status.UNAUTHORIZED).build();
            }
        }
        else{
            response = Response.noContent().status(Status.UNAUTHORIZED).build();

        }
        return response;
    }

    /**
     * Uses the same access rules as getReport but returns the full AuditEventEntityBean as JSON.
     */
    @GET
    
    @Path("/summary/{projectkey}/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSummary(
        @PathParam("projectkey") final String projectkey,
        @PathParam("id") final Integer id) {

        Response response = null;
        final Project project = getProject(projectkey);
        if (isProjectAdmin(project) || isSystemOrJiraAdmin()){
            final JEMHAuditEventEntity entity = fAos.getAuditEventById(id);
            if (entity != null &&
                (isIssueInProject(entity.getCreatedIssues(), project) ||
                isIssueInProject(entity.getCommentedIssues(), project) ||
                isIssueInProject(entity.getUpdatedIssues(), project))
                ) {
                final AuditEventEntityBean eventBean = new AuditEventEntityBean(entity);
                response = Response.ok(eventBean).build();
            }
            else{
                response = Response.noContent().status(Status.UNAUTHORIZED).build();
            }
        }
        else{
            response = Response.noContent().status(Status.UNAUTHORIZED).build();
        }
        return response;
    }

    /**
     * Returns true if the supplied string is non-empty and its key prefix
     * matches the specified project.
     */
    private boolean isIssueInProject(final String issueKey, final Project project){
        // Compares only the text before the first hyphen, ignoring case. For example, "abc-12"
        // matches project key "ABC" and yields true, while "ABCD-3" does not match. A null project
        // or an empty key yields false.
        boolean valid = false;
        if (project != null && StringUtils.isNotEmpty(issueKey)){
            final String[] keyParts = issueKey.split("-");
            // When the string holds several comma-separated keys, only the first key's prefix is
            // tested, because split("-") is applied to the whole string.
            if (keyParts[0].equalsIgnoreCase(project.getKey())){
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Returns true if the audit event exists and is not associated with an
     * issue outside the specified project.
     */
    private boolean isAuditEventInProject(final int eventId, final Project project){
        // A missing event yields false, which denies access in doReanimate.
        final JEMHAuditEventEntity entity = fAos.getAuditEventById(eventId);
        if (entity == null){
            return false;
        }
        final String issueKey = entity.getIssueKey();
        // An event with no issue key is treated as belonging to every project, so it passes this
        // check for any project admin.
        return issueKey == null || isIssueInProject(issueKey, project);
    }

    /**
     * Utility method to get a Project by the project Key.
     */
    private Project getProject(String projectkey) {
        // Returns null for an unknown key, which the helpers above treat as "not in project".
        return fProjectManager.getProjectObjByKey(projectkey);
    }


    /**
     * Copies an audited email into a new test-case email owned by the project and returns the new
     * record's ID as a plain-text body. Any IOException thrown here propagates to the caller.
     */
    @PUT
    
    @RequiresXsrfCheck
    @Path("/testcase/{projectkey}/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response doCreateFromAuditEvent(
        @PathParam("projectkey") final String projectkey,
        @PathParam("id") final Integer auditEventId,
        @QueryParam("atl_token") final String atl_token
    ) throws IOException {
        Response response = null;
        final Project project = getProject(projectkey);
        if ((isProjectAdmin(project) || isSystemOrJiraAdmin()) && isTokenValid(atl_token)){
            final JEMHAuditEventEntity entity = fAos.getAuditEventById(auditEventId);
            if (entity == null){
                // A missing event answers 204 No Content, not 404 as in getDetail.
                response = Response.noContent().build();
            }
            else if (entity.getIssueKey()!=null && !isIssueInProject(entity.getIssueKey(), project)){
                response = Response.noContent().status(Status.UNAUTHORIZED).build();
            }
            else {

                // The audit event's received time is written into the test case description so the
                // copy can be traced back to its source event.
                final Timestamp auditCreated = entity.getCreated();

                // The stored mail bytes of the audit event become the body of the test case. The
                // description joins a localized prefix, the event ID and the audit creation
                // timestamp.
                final JEMHTestCaseEmailEntity testCaseEmailObject = fAos.addTestCaseEmail(
                    fDataService.getAuditMailContent(entity),
                    fI18n.getText("jemh.testcases.operation.importedFromHistory") +
                       ", ID="+entity.getID()+", recevied " + auditCreated);

                // The setters below must all run before save(), because only save() persists the
                // project, profile, creation time and creator to the entity store.
                testCaseEmailObject.setProject(project.getKey());

                testCaseEmailObject.setProfileId(entity.getProfileId());
                testCaseEmailObject.setCreated(new Timestamp(System.currentTimeMillis()));
                // The test case is attributed to the caller by user key, not by username.
                testCaseEmailObject.setCreatedBy(getLoggedInUser().getKey());
                testCaseEmailObject.save();

                final int id = testCaseEmailObject.getID();
                // The ID is sent back as a string body, so a created record with ID 42 returns
                // "42".
                response = Response.ok("" + id).build();
            }
        }
        else{
            response = Response.noContent().status(Status.UNAUTHORIZED).build();
        }
        return response;
    }


    /**
     * Reloads the raw stored mail for one event and parses it into a Message, so the client
     * receives headers and content alongside the audit fields.
     */
    @GET
    
    @RequiresXsrfCheck
    @Path("/detail/{projectkey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDetail(
        @PathParam("projectkey") final String projectkey,
        @QueryParam ("id") final Integer id){
        Response response = null;
        final Project project = getProject(projectkey);
        if (isProjectAdmin(project) || isSystemOrJiraAdmin()){

            final JEMHAuditEventEntity entity = fAos.getAuditEventById(id);
            if (entity != null){
                final String issueKey = entity.getIssueKey();
                if (issueKey != null){
                    if (!isIssueInProject(issueKey, project)){
                        // An event tied to another project returns 401 straight away, skipping the
                        // mail loading below.
                        return Response.noContent().status(Status.UNAUTHORIZED).build();
                    }
                }
                try {
                    final byte[] data = fDataService.getAuditMailContent(entity);
                    if(data != null) {
                        final Message message = MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
                        response = Response.ok(new EmailDetailEntity(entity, message)).build();
                    }
                } catch (FileNotFoundException e) {
                    LOG.debug("FileNotFoundException: " + e.getLocalizedMessage(), e);
                    response = Response.serverError().build();
                } catch (IOException e) {
                    LOG.debug("IO problem: " + e.getLocalizedMessage(), e);
                    response = Response.serverError().build();
                } catch (MessagingException e) {
                    LOG.debug("Messaging problem: " + e.getLocalizedMessage(), e);
                    response = Response.serverError().build();
                }
            }
            else{
                // Here the 204 builder is overridden to 404, so an unknown event ID answers Not
                // Found.
                response = Response.noContent().status(Status.NOT_FOUND).build();
            }
        }
        else{
            response = Response.noContent().status(Status.UNAUTHORIZED).build();

        }
        return response;
    }


    /**
     * Polls events for the project page by page. With lastReadId it fetches events after that ID;
     * without it, it fetches the current newest page.
     */
    @GET
    
    @RequiresXsrfCheck
    @Path("/latest/{projectkey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatest(
        @PathParam("projectkey") final String projectkey,
        @QueryParam ("lastReadId") final Integer lastReadId,
        @QueryParam ("pageSize")final Integer pageSize) {

        // This flag decides below whether profile IDs are hidden in the returned beans.
        final boolean isSystemAdmin = isSystemOrJiraAdmin();
        final Project project = getProject(projectkey);
        if (isProjectAdmin(project) || isSystemOrJiraAdmin()){
            JEMHAuditEventEntity[] aee = null;
            int pagingSize;
            // A missing pageSize defaults to 25 events.
            if(pageSize != null) {
                pagingSize = pageSize;
            } else {
                pagingSize = 25;
            }
            // A lastReadId paired with pageSize 0 or less falls through to getCurrentAuditEvents
            // with that same size. For example, lastReadId=10 and pageSize=0 calls
            // getCurrentAuditEvents(project, 0).
            if(lastReadId != null && pagingSize > 0) {
                aee = fAos.getNewAuditEvents(project, lastReadId, pagingSize);
            } else{
                aee = fAos.getCurrentAuditEvents(project, pagingSize);
            }
            Response response = null;
            if (aee != null && aee.length > 0) {
                final AuditEventEntityBean[] data = new AuditEventEntityBean[aee.length];
                for (int i = 0; i < aee.length; i++) {
                    data[i] = new AuditEventEntityBean(aee[i]);
                    // Callers who are neither system nor Jira admins get profile ID 0 in place of
                    // the real value.
                    if (!isSystemAdmin){
                        data[i].setProfileId(0);
                    }
                }
                response = Response.ok(data).build();
            } else {
                // With no events, the endpoint answers 200 with an empty body rather than an empty
                // JSON array, so clients must handle both shapes.
                response = Response.ok().build();
            }
            return response;
        }
        else{
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }
    }

    /**
     * Runs a filtered search over the project's audit events using form fields. Every filter
     * except searchMethod is optional.
     */
    @POST
    @Path("/search")
    
    @RequiresXsrfCheck
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(
        final @Context HttpServletRequest hsr,
        final @FormParam("projectKey") String projectKey,
        final @FormParam("atl_token") String atl_token,
        final @FormParam("pageSize") Integer pageSize,
        final @FormParam("searchMethod")String searchMethod,
        final @FormParam("id") String id,
        final @FormParam("issueKey") String issueKey,
        final @FormParam("sender") String sender,
        final @FormParam("status") String status,
        final @FormParam("outcome") String outcome,
        final @FormParam("notBefore") String notBefore,
        final @FormParam("notAfter") String notAfter){

        final boolean isSystemAdmin = isSystemOrJiraAdmin();
        final Project project = getProject(projectKey);
        if (isProjectAdmin(project) || isSystemOrJiraAdmin()){
            Response response;
            try{
                // Page size defaults to 25 when the form omits it.
                int pagingSize = 25;
                if(pageSize != null) {
                    pagingSize = pageSize;
                }
                final String format = "yyyy-MM-dd";
                //test the sdf is a valid format
                SimpleDateFormat sdf;
                // Constructing a SimpleDateFormat throws only for an invalid pattern, so this
                // branch guards the constant pattern and answers 500 if it is ever bad.
                try {
                    sdf = new SimpleDateFormat(format);
                }
                catch(final Exception e){
                    LOG.error("Date Format ["+format+"] is not a valid SimpleDateFormat : " + e.getLocalizedMessage(), e);
                    return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
                }
                Date notBeforeDate = null;
                Date notAfterDate = null;
                // Blank or missing date bounds leave the bound unset. A non-blank value that does
                // not fit the year-month-day pattern answers 400 with the parse message.
                if(notBefore != null && notBefore.trim().length()>0) {
                    try {
                        notBeforeDate = sdf.parse(notBefore);
                    }
                    catch(final ParseException e){
                        LOG.debug("notBefore Date parse problem : " + notBefore, e);
                        return Response.status(Status.BAD_REQUEST).entity(e.getLocalizedMessage()).build();
                    }
                }
                if(notAfter != null && notAfter.trim().length()>0) {
                    try {
                        notAfterDate = sdf.parse(notAfter);
                    }
                    catch (final ParseException e) {
                        LOG.debug("notAfter Date parse problem : " + notAfter, e);
                        return Response.status(Status.BAD_REQUEST).entity(e.getLocalizedMessage()).build();
                    }
                }
                Integer idVal = null;
                if (id !=null && id.trim().length()>0){
                    // A non-numeric id throws NumberFormatException, which the outer catch turns
                    // into a 200 response with an exception snippet.
                    idVal = Integer.valueOf(id.trim());
                }

                // searchMethod is required: a null or unknown name makes valueOf throw, which ends
                // in the outer catch. Status and outcome are optional, but a non-null unknown name
                // also throws.
                final IncomingMailSearchDto.SearchMethod searchMethodVal = IncomingMailSearchDto.SearchMethod.valueOf(searchMethod);
                final ProcessingStatus statusVal = status != null ? ProcessingStatus.valueOf(status) : null;
                final ProcessingOutcome outcomeVal = outcome != null ? ProcessingOutcome.valueOf(outcome) : null;
                // The search is pinned to this single project. The integer arguments 0 appear to
                // be starting offsets, so the first page is always returned.
                final IncomingMailSearchDto searchDto = new IncomingMailSearchDto(searchMethodVal, pagingSize, idVal, Integer.valueOf(0), issueKey, sender, statusVal, outcomeVal, notBeforeDate, notAfterDate,
                    Collections.singletonList(project),
                    0);
                final JEMHAuditEventEntity[] auditEventEntity = fAos.getAuditEvents(searchDto);
                if (auditEventEntity != null) {
                    final AuditEventEntityBean[] data = new AuditEventEntityBean[auditEventEntity.length];
                    for (int i = 0; i < auditEventEntity.length; i++) {
                        data[i] = new AuditEventEntityBean(auditEventEntity[i]);
                        // As in getLatest, profile IDs are zeroed for callers who are not system
                        // or Jira admins.
                        if (!isSystemAdmin){
                            data[i].setProfileId(0);
                        }
                    }
                    response = Response.ok(data).build();
                } else {
                    response = Response.ok().build();
                }
            }
            catch(final Exception e){
                LOG.error("failed to search: " + e.getLocalizedMessage(), e);
                // Any failure in the search answers 200 with an exception snippet instead of an
                // error status, so clients must inspect the body to detect errors.
                response = Response.ok(EMHStringUtils.getExceptionSnippet(e)).build();
            }

            return response;
        }
        else{
            // A caller who is neither project admin nor system/Jira admin gets 401. Unlike the
            // other endpoints, no atl_token form field is checked here; XSRF protection relies on
            // the annotation.
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }
    }
}
