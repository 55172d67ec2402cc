/*
 * Serves three JSON GET endpoints under /statusnotification, each returning a
 * StatusNotificationFlushStatusBean from the injected remote issue status manager. Each endpoint
 * first checks the caller with the inherited isAuthorized. The constructor passes Jira's
 * authentication context and permission managers, fetched through ComponentAccessor, to the shared
 * resource base class. The only state is the manager reference, so the endpoints can be called in
 * any order.
 */
package com.rentavan.jira.emh.rest.ui.statusnotif;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.integration.beans.StatusNotificationFlushStatusBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHRemoteUserIssueStatusManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Produces({ MediaType.APPLICATION_JSON })
@Consumes(MediaType.APPLICATION_JSON)
@Path("/statusnotification")
public class StatusNotificationResource extends AbstractJEMHResource
{
  // Supplies every bean these endpoints return; it is set once in the constructor and never
  // replaced.
  private IJEMHRemoteUserIssueStatusManager fRemoteIssueStatusManager;
  
  public StatusNotificationResource( IJEMHActiveObjectService aos, JEMHDataService data,
      JiraDataAccessor jda, @ComponentImport PluginLicenseManager plm,
      IJEMHVelocityManager velocityManager,
      IJEMHRemoteUserIssueStatusManager remoteIssueStatusManager ) 
  {
    
    // The authentication and permission components are looked up statically here rather than
    // injected as constructor arguments, but the base class receives them the same way as in other
    // resources.
    super( aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(),
           ComponentAccessor.getGlobalPermissionManager(),
           ComponentAccessor.getPermissionManager(), 
           plm, velocityManager);
    
    this.fRemoteIssueStatusManager = remoteIssueStatusManager;
  }
  
  @RequiresXsrfCheck
  @GET
  @Path("/matches")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getParallelExecutionStatus() 
  {
    // The caller is checked before the manager is touched, so an unauthorized request gets 401
    // with no body and no lookup.
    if ( isAuthorized() == false )
    {
      return Response.noContent().status(Status.UNAUTHORIZED).build();
    }
    
    // Returns whatever count bean the manager builds, serialized as JSON with 200.
    StatusNotificationFlushStatusBean snBean = 
      fRemoteIssueStatusManager.getMatchingIssueCount();

    return Response.ok(snBean).build();
  }

  @GET
  @Path("/status")
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresXsrfCheck
  public Response getFlushStatus()
  {
    if ( isAuthorized() == false )
    {
      return Response.noContent().status(Status.UNAUTHORIZED).build();
    }
    
    // Unlike the other two endpoints, this one reads the manager's flush status rather than the
    // matching issue count.
    StatusNotificationFlushStatusBean snBean = 
      fRemoteIssueStatusManager.getFlushStatus();

    return Response.ok(snBean).build();
  }
  
  @GET
  @Path("/flush")
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresXsrfCheck
  public Response flush( @QueryParam("recipient") String recipient )
  {
    if ( isAuthorized() == false )
    {
      return Response.noContent().status(Status.UNAUTHORIZED).build();
    }
    
    // The response is built exactly as in /matches, from getMatchingIssueCount; the recipient
    // query value is not passed on.
    StatusNotificationFlushStatusBean snBean = 
      fRemoteIssueStatusManager.getMatchingIssueCount();

    return Response.ok(snBean).build();
  }
}
