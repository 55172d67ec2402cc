/*
 * Exposes a public REST endpoint that takes a raw email as a form parameter and runs it through
 * the mail handler under a chosen profile. It returns a delivery status built from the resulting
 * audit event. deliver checks that a user is logged in, that the profile exists and has its API
 * enabled, and that an email was supplied. It then parses the text into a mail Message and hands
 * it to createIssue. createIssue runs a TestCaseHandler in real-run mode with the logged-in user
 * cleared, restores that user afterwards, and relabels the audit event as coming from the API.
 * When processing threw, it also marks the event as forwarded and not processed OK. A GET ping
 * lets clients check that the resource is reachable.
 */
package com.rentavan.jira.emh.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.FakeMessageHandlerContext;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHReportManager;
import com.rentavan.jira.emh.service.ProfileGroupRunner;
import com.rentavan.jira.emh.service.TestCaseHandler;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import javax.mail.Message;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

@Path("/public/mailbox")
@PublicApi
public class Mailbox {

    private static final Logger LOG = Logger.getLogger(Mailbox.class);

    private final JiraAuthenticationContext fJac;

    private final IJEMHActiveObjectService fAos;

    private final ApplicationProperties fAp;

    private final JemhStaticAccessor fJemhAccessor;

    private final JiraStaticAccessor fJiraAccessor;

    private final IJEMHMessageManager fMailManager;

    private final IssueEventManager fIssueEventManager;

    private final IJEMHCacheManager fCacheManager;

    private final ProfileGroupRunner fProfileGroupRunner;

    private final PluginLicenseManager fPlm;

    private final MessageMgrUtils fMessageMgrUtils;

    private final APIAccessor fApiAccessor;

    private final IJEMHGenericContextProvider fContextProvider;

    private IJEMHReportManager fReportManager;

    public Mailbox(
            JemhStaticAccessor jemhAccessor,
            JiraStaticAccessor jiraAccessor,
            IJEMHMessageManager mailManager,
            IJEMHCacheManager cacheManager,
            @ComponentImport
            JiraAuthenticationContext jac,
            ProfileGroupRunner profileGroupRunner,
            @ComponentImport
            PluginLicenseManager plm,
            MessageMgrUtils messageMgrUtils,
            APIAccessor apiAccessor,
            IJEMHGenericContextProvider contextProvider, IJEMHReportManager reportManager) {

        fJemhAccessor = jemhAccessor;

        fJiraAccessor = jiraAccessor;

        // The active-object service comes from the accessor rather than being injected, so it is
        // fixed for the life of this resource.
        fAos = fJemhAccessor.getAOService();

        fMailManager = mailManager;

        // The issue event manager and application properties are fetched from ComponentAccessor
        // once here; they are passed on to every TestCaseHandler that createIssue builds.
        fIssueEventManager = ComponentAccessor.getIssueEventManager();

        fCacheManager = cacheManager;

        fJac = jac;

        fAp = ComponentAccessor.getApplicationProperties();

        fProfileGroupRunner = profileGroupRunner;

        fPlm = plm;

        fMessageMgrUtils = messageMgrUtils;

        fApiAccessor = apiAccessor;

        fContextProvider = contextProvider;

        fReportManager=reportManager;

    }

    @GET
    @Path("/ping")
    @Produces({MediaType.TEXT_PLAIN})
    public Response ping(@Context HttpServletRequest hsr) {
        // No login or profile check is done here, so any caller that reaches the resource gets
        // this fixed text.
        return Response.ok("Im alive").build();

    }

    @POST
    @Path("/deliver")
    @Consumes({MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deliver(@Context final HttpServletRequest hsr,
                            @FormParam("profileId") Integer profileId,
                            @FormParam("email") String email
    ) {
        // Runs before the login check, so parameters and attributes of every request are logged at
        // debug.
        dump(hsr);


        // Without a logged-in user the request is rejected before the profile is even looked up.
        if (fJac.isLoggedInUser()) {

            LOG.debug("User:" + fJac.getLoggedInUser().getName() + " authorized for delivery:");

            JEMHProfileEntity profile = fAos.getProfileById(profileId);

            // A missing profile and a profile with the API disabled both give the same
            // UNAUTHORIZED status as an anonymous call, so callers cannot tell the three apart.
            if (profile != null && profile.isApiEnabled()) {

                String error = null;

                String details = null;

                MailboxDeliveryBean status = null;

                if (email != null) {

                    Message message = null;
                    JEMHAuditEventEntity auditEvent = null;
                    try {
                        // The hash is computed only for the debug log, so a submission can be
                        // matched to later log lines; it goes through the same getBytes call, in
                        // the platform default charset, that feeds the loader below.
                        String md5 = DigestUtils.md5Hex(email.getBytes());
                        LOG.debug("POST content hash: " + md5);

                        message = MailMessageLoader.loadMessage(new ByteArrayInputStream(email.getBytes()));

                    } catch (Exception e) {

                        LOG.error("Failed to build message", e);
                        // A parse failure still answers HTTP 200: the bean carries only the error
                        // message and an exception snippet, with no audit event and no base URL,
                        // so clients must read the error field rather than the status code.
                        status = new MailboxDeliveryBean(null, e.getLocalizedMessage(), EMHStringUtils.getExceptionSnippet(e), null);


                        return Response.ok(status).build();
                    }

                    try {

                        // createIssue catches handler failures itself and returns the audit event,
                        // so a null here means the handler finished without recording an event.
                        auditEvent = createIssue(profile, message);
                        if (auditEvent == null) {
                            error = "No issue created, for some reason.";
                        }

                    } catch (Exception e) {

                        error = e.getLocalizedMessage();

                        details = EMHStringUtils.getExceptionSnippet(e);

                    } finally {

                        // Built in finally so every outcome of the processing step reaches the
                        // client as one bean: the audit event if any, plus error and details,
                        // which are non-null only on failure or when no event was recorded.
                        status = new MailboxDeliveryBean(auditEvent, error, details, fAp.getString(APKeys.JIRA_BASEURL));

                    }

                    return Response.ok(status).build();

                } else {
                    // An absent email parameter is answered with 204 and no body rather than an
                    // error.
                    return Response.noContent().status(Response.Status.NO_CONTENT).build();
                }


            } else {
                return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
            }
        } else {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

    }

    /**
     * Logs every request parameter (prefix "P") and attribute (prefix "A") at debug level, writing
     * "null" for missing values.
     */
    private void dump(HttpServletRequest request) {
        LOG.debug("DUMP HttpServletRequest");
        Enumeration parmNames = request.getParameterNames();
        while (parmNames.hasMoreElements()) {
            String item = (String) parmNames.nextElement();
            Object i = request.getParameter(item);
            String val = (i != null) ? i.toString() : "null";
            LOG.debug("P " + item + ": " + val);
        }

        Enumeration attrNames = request.getAttributeNames();
        while (attrNames.hasMoreElements()) {
            String item = (String) attrNames.nextElement();
            Object i = request.getAttribute(item);
            String val = (i != null) ? i.toString() : "null";
            LOG.debug("A " + item + ": " + val);
        }
    }

    private JEMHAuditEventEntity createIssue(JEMHProfileEntity profile, Message message) {
        JEMHAuditEventEntity auditEvent;
        // The handler is built fresh for each delivery with the testcase source type; the audit
        // event it produces is relabelled as an API source further down.
        TestCaseHandler tch = new TestCaseHandler(fJemhAccessor,
                fJiraAccessor, fMailManager, fIssueEventManager,
                fCacheManager, fJac, fProfileGroupRunner, IJEMHDataTypes.EmailSourceType.testcase, fPlm,
                fMessageMgrUtils, fApiAccessor, fContextProvider, fReportManager);

        tch.setProfile(profile.getID());

        FakeMessageHandlerContext fakeContext = new FakeMessageHandlerContext();

        // Real-run mode means the fake context does not mark this as a dry run, so the handler
        // applies its changes to issues.
        fakeContext.setRealRun(true);

        Exception ex = null;
        JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
        // The caller's user is captured before it is cleared, so the finally block can put it
        // back.
        ApplicationUser loggedInUser = jac.getLoggedInUser();

        try {

            // Clearing the user means the handler runs with no user in the authentication context.
            jac.clearLoggedInUser();

            tch.handleMessage(message, fakeContext);


        } catch (Exception me) {

            ex = me;

        } finally {

            // A user found here was set during handling; it is only logged, because the next step
            // overwrites it with the original user either way.
            ApplicationUser postUser = jac.getLoggedInUser();

            if (postUser != null) {
                LOG
                        .warn("BUG ********** Current context of Authentication got switched in JAC somewhere from [" + loggedInUser.getName() + "] to["
                                + postUser.getName() + "], resetting (shouldn't happen, please log a bug report)");
            }

            // Runs whether or not the handler threw, so later code in this request still sees the
            // REST caller as logged in.
            jac.setLoggedInUser(loggedInUser);

        }

        // The audit event is read even after a failure, because the handler may have recorded one
        // before throwing.
        auditEvent = tch.getAuditEvent();

        if (auditEvent != null) {

            int emlSrc = IJEMHDataTypes.EmailSourceType.api.ordinal();

            // Overrides the testcase source the handler was built with, so the stored event is
            // attributed to the API.
            auditEvent.setEmailSource(emlSrc);


            auditEvent.save();


            if (ex != null) {
                String s = auditEvent.getException();
                // An exception text already stored by the handler is kept; the snippet of the
                // caught exception is only a fallback.
                if (s == null) {
                    auditEvent.setException( EMHStringUtils.getExceptionSnippet(ex));
                }
                // A failed run is recorded as not processed OK with the FORWARDED outcome, stored
                // as both id and name, and saved a second time to persist these changes.
                auditEvent.setProcessedOK(false);
                auditEvent.setProcessOutcomeId(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.id());
                auditEvent.setProcessOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.name());
                auditEvent.save();



                // Rethrowing and catching at once means the exception is only logged at info
                // level; the caller still gets the audit event, not the exception.
                try {
                    throw ex;
                } catch (Exception e) {

                    LOG.info(e);

                }

            }
        } else if (ex != null) {
            // Without an audit event there is nowhere to record the failure, so it is logged as an
            // error and null is returned.
            LOG.error("Message handling failed before an audit event was created", ex);
        }

        return auditEvent;
    }
}
