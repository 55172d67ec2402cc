/*
 * Provides REST endpoints over notification-source audit events: a paged search, deletion of one
 * event, and deletion of all events. The paged search turns the posted request bean into a
 * NotificationHistorySearchDto and asks the active-object service for a PagedResponseBean. An
 * IllegalArgumentException thrown while building or running the search becomes 400, and any other
 * exception becomes 500 with an exception snippet as the body. The delete endpoints go through the
 * auditing service and need both isAuthorized and a valid atl_token query parameter, answering 401
 * when either fails. Unlike the other auditing resources, this one receives the global and project
 * permission managers by injection.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.PagedResponseBean;
import com.rentavan.jira.emh.rest.requestbeans.NotificationSourcePageRequestBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.NotificationHistorySearchDto;
import com.rentavan.jira.emh.rest.ui.model.NotificationSourceAuditEventBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.rest.ui.model.form.FormResult;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/auditing/notificationsources")
public class NotificationSourceAuditingResource extends AbstractJEMHResource {
    private final static Logger LOG = Logger.getLogger(NotificationSourceAuditingResource.class);

    /**
     * Performs the look-up by id and the single and bulk deletes.
     */
    private final IJEMHNotificationSourceAuditingService fNotificationEventAuditingService;
    /**
     * Runs the paged search query over outbound audit events.
     */
    private final IJEMHActiveObjectService fAos;

    public NotificationSourceAuditingResource(final IJEMHNotificationSourceAuditingService auditingService,
                                              final IJEMHActiveObjectService jemhActiveObjectService, final JEMHDataService jemhDataService,
                                              final JiraDataAccessor jiraDataAccessor, final @ComponentImport PluginLicenseManager pluginLicenseManager,
                                              final @ComponentImport GlobalPermissionManager globalPermissionManager,
                                              final @ComponentImport PermissionManager permissionManager,
                                              final IJEMHVelocityManager velocityManager) {
        // The permission managers are the injected ones, while the authentication context still
        // comes from ComponentAccessor.
        super(jemhActiveObjectService, jemhDataService, jiraDataAccessor, ComponentAccessor.getJiraAuthenticationContext(), globalPermissionManager, permissionManager, pluginLicenseManager, velocityManager);

        this.fNotificationEventAuditingService = auditingService;
        this.fAos = jemhActiveObjectService;
    }

    /*
    Get the events matching a search, paged...
     */
    @RequiresXsrfCheck
    @POST
    @Path("/page")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGlobalPagedNotificationSourceEvents(final NotificationSourcePageRequestBean requestBean) {
        Response response;
        if (!isAuthorized()) {
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } else {
            try {
                // Building the DTO sits inside the try, so a request bean it rejects with
                // IllegalArgumentException is answered with 400 and not 500.
                final NotificationHistorySearchDto searchDto = new NotificationHistorySearchDto(requestBean);
                PagedResponseBean<NotificationSourceAuditEventBean> pagedResponse;
                pagedResponse =
                        this.fAos.getOutboundAuditEventsForSearch(searchDto);
                response = Response.ok(pagedResponse).build();
            } catch (IllegalArgumentException iae) {
                LOG.error(iae.getLocalizedMessage(), iae);
                // This branch returns at once, while the other branches set response and fall
                // through to the single return at the end.
                return Response.status(Response.Status.BAD_REQUEST).build();
            } catch (Exception e) {
                // Log4j's error(Object) logs the exception's string form; the client gets the
                // snippet that EMHStringUtils produces.
                LOG.error(e);
                response = Response.serverError().entity(EMHStringUtils.getExceptionSnippet(e)).build();
            }
        }
        return response;
    }

    @RequiresXsrfCheck
    @DELETE
    @Path("/all")
    public Response deleteAllEvents(@QueryParam("atl_token") String token) {
        // The && short-circuits, so the token is checked only for an authorized caller; both must
        // pass to delete.
        if (isAuthorized() && isTokenValid(token)) {
            // Removes every notification-source audit entity through the service in a single call.
            this.fNotificationEventAuditingService.deleteAllAuditEntities();
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    @RequiresXsrfCheck
    @DELETE
    @Path("/{eventId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteEvent(@PathParam("eventId") long id, @QueryParam("atl_token") String token) {
        if (isAuthorized() && isTokenValid(token)) {
            // A null entity means the id matched nothing, which leads to the 404 branch.
            final JEMHNotificationSourceAuditEntity entity = this.fNotificationEventAuditingService.getNotificationSourceAuditEntityById(id);
            Response response;
            if (entity != null) {
                this.fNotificationEventAuditingService.delete(entity);
                response = Response.ok().build();
            } else {
                FormResult result = new FormResult();
                // For example, id 42 gives the message "Event with ID: 42 not found." as an ERROR
                // entry in the FormResult.
                result.addMessage(new FormMessage(FormMessageType.ERROR, "Event with ID: " + id + " not found."));
                response = Response.status(Response.Status.NOT_FOUND).entity(result).build();
            }
            return response;
        } else {
            // A failed authorization and a failed token check both get the same 401 with no body.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }
}
