/*
 * Exposes REST endpoints for manually purging stored audit events: one reads the purge status, one
 * starts a purge, and one previews how many events a purge would match. Status and run both read
 * the purge status object from the active-object service. Run marks that object STARTING and then
 * hands the work to the purge manager. The match check turns the cached audit config's auto-delete
 * range into a cutoff timestamp through the audit-trail manager, then counts candidates for that
 * cutoff against the total number of incoming-mail audit events. Each endpoint first calls
 * isAuthorized and answers 401 with no entity when it fails.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.PurgeCountCheck;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.RestDrivenPurgeManager;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Purge support: a user driven (via the UI) manual purge of audit events.
 */
@Path("/auditing/purge")
@Produces({"application/xml", "application/json"})
public class AuditingPurgeResource extends AbstractJEMHResource {
    private final static Logger LOG = Logger.getLogger ( AuditingPurgeResource.class );

    // The same active-object service given to the superclass, kept here for the purge status and
    // the event counts.
    private final IJEMHActiveObjectService fAos;

    // Starts the purge that the /run endpoint triggers.
    private final RestDrivenPurgeManager fManualPurgeManager;
    private final IJEMHAuditTrailManager fAuditTrailManager;
    // Supplies the cached audit config whose auto-delete range sets the purge cutoff.
    private final IJEMHCacheManager fJEMHCacheManager;

    public AuditingPurgeResource ( final IJEMHActiveObjectService activeObjectService, final JEMHDataService data
                                   , final JiraDataAccessor jda, final @ComponentImport PluginLicenseManager plm
                                   , final IJEMHVelocityManager velocityManager, final RestDrivenPurgeManager purgeManager
                                   , final IJEMHAuditTrailManager auditTrailManager, final IJEMHCacheManager jemhCacheManager ) {
        // The superclass gets Jira's authentication context and permission managers from
        // ComponentAccessor rather than from constructor parameters.
        super (
                activeObjectService
                , data
                , jda
                , ComponentAccessor.getJiraAuthenticationContext ()
                , ComponentAccessor.getGlobalPermissionManager ()
                , ComponentAccessor.getPermissionManager ()
                , plm
                , velocityManager
        );

        this.fAos = activeObjectService;

        this.fManualPurgeManager = purgeManager;
        this.fAuditTrailManager = auditTrailManager;
        this.fJEMHCacheManager = jemhCacheManager;
    }

    @GET
    @Path("/status")
    @Produces({"application/xml", "application/json"})
    @RequiresXsrfCheck
    public Response doPurgeStatusCheck ( @Context final HttpServletRequest req ) {
        if (!isAuthorized ()) {
            return Response.noContent ().status ( Response.Status.UNAUTHORIZED ).build ();
        }

        final PurgeStatus purgeStatus = this.fAos.getPurgeStatus ();

        return Response.ok ( purgeStatus ).build ();
    }

    @GET
    @Path("/run")
    @Produces({"application/xml", "application/json"})
    @RequiresXsrfCheck
    public Response doPurgeRun ( @Context final HttpServletRequest req ) {
        if (!isAuthorized ()) {
            return Response.noContent ().status ( Response.Status.UNAUTHORIZED ).build ();
        }

        final PurgeStatus purgeStatus = this.fAos.getPurgeStatus ();

        // The status is set before startPurge is called, so the object returned to the client
        // reads STARTING.
        purgeStatus.setStatus ( PurgeStatus.PURGE_STATUS.STARTING );

        this.fManualPurgeManager.startPurge ();

        return Response.ok ( purgeStatus ).build ();
    }

    @GET
    @Path("/checkmatches")
    @Produces({"application/xml", "application/json"})
    @RequiresXsrfCheck
    public Response doPurgeCheckMatches ( @Context final HttpServletRequest req ) {
        if (!isAuthorized ()) {
            return Response.noContent ().status ( Response.Status.UNAUTHORIZED ).build ();
        }

        final IJEMHCachedAuditConfig auditConfig = this.fJEMHCacheManager.getCachedAuditConfig ();

        // The cutoff comes from the configured auto-delete range, so the preview matches the same
        // configuration the purge reads.
        final Timestamp historicCutoff = this.fAuditTrailManager.getHistoricCutoff ( auditConfig.getAutoDeleteRange () );

        // The matches count is reported next to the overall incoming-mail event total, so the UI
        // can show how many of all events would go.
        final int count = this.fAos.getPurgeAuditEventCandidateCount ( historicCutoff );
        final int total = this.fAos.getAuditIncomingMailEventCount ();

        final PurgeCountCheck pcc = new PurgeCountCheck ();
        pcc.setMatches ( count );
        pcc.setTotalCount ( total );

        // The Timestamp is converted to a Date by its millisecond value and formatted with a SHORT
        // date and a MEDIUM time in the JVM's default locale.
        pcc.setFromDateTime ( SimpleDateFormat.getDateTimeInstance ( SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM ).format ( new Date ( historicCutoff.getTime () ) ) );

        return Response.ok ( pcc ).build ();
    }
}
