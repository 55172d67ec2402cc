/*
 * Provides REST endpoints for reprocessing stored inbound audit events: start a full run, do a
 * check run, reprocess a single event, download a CSV list, abort a run, and read the run status.
 * Run, check and abort all depend on the reprocessing manager's last run result. Start and check
 * proceed only when there is no result or its status is notRunning, and abort proceeds only when
 * the status is running. Otherwise they log and still answer 200. Reanimate looks up the event and
 * its audit file. If either is missing, it returns 200 with an ErrorResponseBean whose map, built
 * by the two private helpers, pairs localized causes with help messages. Every endpoint first
 * checks isAuthorized and answers 401.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHAuditReProcessingManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.reprocessing.ReProcessingRunResult;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Reprocessing support
 */
@Path("/auditing/reprocessing")
@Produces({"application/xml", "application/json", "text/plain"})
public class AuditingReprocessingResource extends AbstractJEMHResource {
    private final static Logger LOG = Logger.getLogger(AuditingReprocessingResource.class);

    // Looks up audit events by id for reanimate.
    private final IJEMHActiveObjectService fAos;
    // Resolves the on-disk audit file that belongs to an audit event.
    private final JEMHDataService fDataService;

    // Owns the run lifecycle: last result, start, check, stop, single-event reanimate and the list
    // export.
    private final IJEMHAuditReProcessingManager fReprocessingManager;
    // Localizes the error titles and help texts in the error beans.
    private final I18nHelper fI18n;

    public AuditingReprocessingResource(final IJEMHActiveObjectService activeObjectService, final JEMHDataService data
            , final JiraDataAccessor jda, final @ComponentImport PluginLicenseManager plm
            , final IJEMHVelocityManager velocityManager, final IJEMHAuditReProcessingManager reprocessingManager
            , final I18nHelper fI18n
    ) {
        super(
                activeObjectService
                , data
                , jda
                , ComponentAccessor.getJiraAuthenticationContext()
                , ComponentAccessor.getGlobalPermissionManager()
                , ComponentAccessor.getPermissionManager()
                , plm
                , velocityManager
        );

        this.fAos = activeObjectService;
        this.fDataService = data;
        this.fReprocessingManager = reprocessingManager;
        // The constructor parameter has the same name as the field, so this. is needed to assign
        // the field.
        this.fI18n = fI18n;
    }

    @POST
    @Path("/run")
    @RequiresXsrfCheck
    public Response doExecuteReProcessing(@Context final HttpServletRequest req) {
        Response result = null;

        if (!isAuthorized()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        ReProcessingRunResult runResult = this.fReprocessingManager.getLastRunResult();

        // A null result means no run has happened yet; any status other than notRunning blocks a
        // second start.
        if (runResult == null || runResult.getProcessingStatus().equals(IJEMHAuditReProcessingManager.PROCESSING_STATUS.notRunning)) {
            this.fReprocessingManager.doStart();
        } else {
            LOG.info("Already running");
        }

        // The reply is 200 with no body whether or not a run was started, so callers read /status
        // to learn the outcome.
        result = Response.ok().build();
        return result;
    }

    @POST
    @Path("/check")
    @RequiresXsrfCheck
    public Response doExecuteReProcessingCheck(@Context final HttpServletRequest req) {
        Response result = null;

        if (!isAuthorized()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        ReProcessingRunResult runResult = this.fReprocessingManager.getLastRunResult();

        // When a run is active, the check is skipped and the active run's result is returned in
        // place of a check result.
        if (runResult == null || runResult.getProcessingStatus().equals(IJEMHAuditReProcessingManager.PROCESSING_STATUS.notRunning)) {
            runResult = this.fReprocessingManager.doCheck();
        } else {
            LOG.info("Already running");
        }

        result = Response.ok(runResult).build();
        return result;
    }

    @POST
    @Path("/reanimate")
    @RequiresXsrfCheck
    public Response doReanimate(@Context final HttpHeaders headers, @QueryParam("id") int id) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        Response response;
        final JEMHAuditEventEntity eventEntity = this.fAos.getAuditEventById(id);
        // The operation name that is passed into the localized error title and details.
        final String action = "Reprocess";

        if (eventEntity != null) {
            File auditFile = this.fDataService.getAuditFile(eventEntity);
            // The audit row can exist while its stored email file is gone; reprocessing starts
            // only when the file is present.
            if (auditFile.exists()) {
                this.fReprocessingManager.reanimate(id);
                response = Response.ok().build();
            } else {
                ErrorResponseBean erb =
                        new ErrorResponseBean(this.fI18n.getText("jemh.auditing.inbound.missing.email.title", action),
                                this.handleMissingEmail());
                // The error is sent with status 200 and the bean as the entity, so the UI renders
                // the title and the cause map; the two-argument constructor leaves the bean's
                // status at 0.
                response = Response.status(Response.Status.OK).entity(erb).build();
            }
        } else {
            ErrorResponseBean erb =
                    new ErrorResponseBean(this.fI18n.getText("jemh.auditing.inbound.missing.auditevent", action,
                            ""+id),
                            this.handleMissingAuditItem(action));
            response = Response.status(Response.Status.OK).entity(erb).build();
        }

        return response;
    }

    @GET
    @Path("/list")
    @Produces("text/plain")
    @RequiresXsrfCheck
    public Response doExecuteList(@Context final HttpServletRequest req, final @QueryParam("filename") String fileName) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The whole list is buffered in memory first, so an IOException gives a 500 and never
            // a partial download.
            this.fReprocessingManager.getList(baos);
        } catch (final IOException ioe) {
            LOG.error("IOException, unable to get list: " + ioe.getLocalizedMessage(), ioe);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // ByteArrayOutputStream.toString() decodes the buffered bytes with the platform default
        // charset.
        return Response.ok(baos.toString(), "text/csv")
                .header("content-disposition", "attachment; filename=\"" + fileName + "\"")
                .build();
    }

    @GET
    @Path("/run/abort")
    @RequiresXsrfCheck
    public Response doExecuteReProcessingAbort(@Context final HttpServletRequest req) {
        Response result = null;

        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        final ReProcessingRunResult runResult = this.fReprocessingManager.getLastRunResult();

        // Stop is requested only for a run whose status is running; a missing result or any other
        // status is logged as already stopped.
        if (runResult != null
                && runResult.getProcessingStatus().equals(IJEMHAuditReProcessingManager.PROCESSING_STATUS.running)) {
            this.fReprocessingManager.doStop();
        } else {
            LOG.info("Already stopped");
        }

        result = Response.ok().build();
        return result;
    }

    @GET
    @Path("/status")
    @Produces({"application/xml", "application/json"})
    @RequiresXsrfCheck
    public Response getReprocessingStatus(@Context final HttpServletRequest req) {
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }

        ReProcessingRunResult runResult = this.fReprocessingManager.getLastRunResult();

        // No run has happened yet, so a notRunning result is made up, giving the client a body
        // instead of an empty reply.
        if (runResult == null) {
            runResult = new ReProcessingRunResult();
            runResult.setProcessingStatus(IJEMHAuditReProcessingManager.PROCESSING_STATUS.notRunning);
        }

        return Response.ok(runResult).build();
    }

    // Uses a LinkedHashMap, so the UI lists causes in insertion order: the general N/A entry
    // first, then the folder-closed, message-removed and IO exception causes. The keys are
    // localized cause names and each value holds HTML help fragments, some with link buttons.
    private Map<String, String[]> handleMissingEmail() {
        Map<String, String[]> errorMessages = new LinkedHashMap<>();
        errorMessages.put("N/A",
                new String[]{
                        this.fI18n.getText("jemh.auditing.inbound.email.missing.description",
                                "<a class=\"aui-button aui-button-link\" href=\"https://wiki.vendor.example/logging\">" +
                                        this.fI18n.getText("jemh.auditing.inbound.export.failure.logging") + "</a>")
                });
        errorMessages.put(this.fI18n.getText("jemh.auditing.inbound.export.failure.exception.folderClosedException"),
                new String[]{
                        "IMAP batch sizes too low: <a class=\"aui-button aui-button-link\" href=\"https://wiki.vendor.example/imap-batch-size\">Vendor KB</a>",
                        "Atlassian background info: <a class=\"aui-button aui-button-link\" href=\"https://confluence.atlassian.com/jirakb/imap-mail-fails-with-folderclosedexception-in-logs-in-jira-server-385319403.html\">KB</a>"
                });
        errorMessages.put(this.fI18n.getText("jemh.auditing.inbound.export.failure.exception.messageRemovedException"),
                new String[]{
                        "Atlassian background info: <a class=\"aui-button aui-button-link\" href=\"https://confluence.atlassian.com/jirakb/jira-stops-processing-incoming-mail-with-messageremovedexception-errors-in-logs-696386015.html\">KB</a>"
                });
        errorMessages.put(this.fI18n.getText("jemh.auditing.inbound.export.failure.exception.ioexception"),
                new String[]{
                        this.fI18n.getText("jemh.auditing.inbound.export.failure.other.filePath"),
                        this.fI18n.getText("jemh.auditing.inbound.export.failure.other.deleted")
                });
        return errorMessages;
    }

    // Builds a single unknown-cause entry whose details message takes three arguments in order: a
    // logging help link, the action name, and a support link.
    private Map<String, String[]> handleMissingAuditItem(final String action) {
        Map<String, String[]> errorMessages = new LinkedHashMap<>();
        errorMessages.put(this.fI18n.getText("jemh.auditing.inbound.report.missing.unkown"),
                new String[]{
                        this.fI18n.getText("jemh.auditing.inbound.missing.auditevent.details",
                                "<a class=\"aui-button aui-button-link\" href=\"https://wiki.vendor.example/logging\">" +
                                        this.fI18n.getText("jemh.auditing.inbound.export.failure.logging") + "</a>", action,
                                "<a class=\"aui-button aui-button-link\" href=\"https://support.vendor.example/portal\">" +
                                        this.fI18n.getText("jemh.auditing.inbound.report.missing.support") + "</a>")
                });
        return errorMessages;
    }
}
