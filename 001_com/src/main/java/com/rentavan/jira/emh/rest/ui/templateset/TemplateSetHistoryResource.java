/*
 * Provides administrator-only REST endpoints under /templateset/history to list a template set's
 * saved versions, fetch one saved version, or restore from one. Each endpoint first requires a
 * system or Jira administrator and then resolves the template set by id through the template
 * manager, answering 404 when the lookup returns null. The version history service performs the
 * history lookups and restoration. The bean factory turns history entities into JSON, producing
 * minimal beans for the list and full beans for a single entry.
 */
package com.rentavan.jira.emh.rest.ui.templateset;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.factory.TemplateSetHistoryBeanFactory;
import com.rentavan.jira.emh.rest.ui.model.MinimalTemplateSetHistoryBean;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.TemplateRestorationResult;
import com.rentavan.jira.emh.service.TemplateSetVersionHistoryService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/templateset/history")
public class TemplateSetHistoryResource extends AbstractJEMHResource
{
  /**
   * Used only to resolve a template set id to its entity; a null return is treated as not found.
   */
  private final IJEMHTemplateManager fTemplateManager;
  /**
   * Converts history entities to response beans: minimal for the list and full for a single entry.
   */
  private final TemplateSetHistoryBeanFactory fHistoryBeanFactory;
  /**
   * Looks up saved versions and performs restores.
   */
  private final TemplateSetVersionHistoryService fTemplateHistoryService;
  
  public TemplateSetHistoryResource( IJEMHActiveObjectService aos, JEMHDataService data,
                              JiraDataAccessor jda, IJEMHTemplateManager templateManager,
                              TemplateSetHistoryBeanFactory templateSetHistoryBeanFactory,
                              TemplateSetVersionHistoryService templateSetVersionHistoryService,
                              @ComponentImport JiraAuthenticationContext authenticationContext,
                              @ComponentImport GlobalPermissionManager globalPermissionManager,
                              @ComponentImport PermissionManager issuePermissionManager, 
                              @ComponentImport PluginLicenseManager plm,
                              IJEMHVelocityManager velocityManager )
  {
    // All the injected Jira security components go to the base class unchanged, where
    // isSystemOrJiraAdmin uses them.
    super( aos, data, jda, authenticationContext, globalPermissionManager,
        issuePermissionManager, plm, velocityManager );
    
    this.fTemplateManager = templateManager;
    this.fHistoryBeanFactory = templateSetHistoryBeanFactory;
    this.fTemplateHistoryService = templateSetVersionHistoryService;
  }
  
  @Path("/{templateSetId}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresXsrfCheck
  public Response getHistoryForTemplateSet( 
      @PathParam("templateSetId") int templateSetId )
  {
    // Non-administrators get 401 before any data is read.
    if (isSystemOrJiraAdmin() == false)
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    JEMHTemplateSetEntity templateSetEntity =
      fTemplateManager.getTemplateSetById(templateSetId);
    
    if (templateSetEntity != null)
    {
      // Each history entity maps to one minimal bean, in the order the service returns them; a set
      // with no history yields an empty JSON array with 200.
      List<MinimalTemplateSetHistoryBean> historyBeans = 
        fTemplateHistoryService
          .getVersionHistoryForTemplate(templateSetEntity)
            .stream()
              .map(fHistoryBeanFactory::getMinimalBeanForEntity)
                .collect(Collectors.toList());
      
      return Response.ok(historyBeans).build();
    }
    
    // Reached only when no template set has this id.
    return Response.status(Status.NOT_FOUND).build();
  }
  
  @Path("/{templateSetId}/{historyEntityId}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresXsrfCheck
  public Response getHistoryEntityById(
      @PathParam("templateSetId") int templateSetId,
      @PathParam("historyEntityId") int historyEntityId )
  {
    
    if (isSystemOrJiraAdmin() == false)
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    JEMHTemplateSetEntity templateSetEntity =
      fTemplateManager.getTemplateSetById(templateSetId);
    
    if (templateSetEntity != null)
    {
      // The entry is fetched by historyEntityId alone; templateSetId only requires that some
      // template set with that id exists.
      Optional<JEMHTemplateHistoryEntity> historyEntity = 
        fTemplateHistoryService.getHistoryEntityById(historyEntityId);
      
      if ( historyEntity.isPresent() )
      {
        // A single entry is returned as the full bean, not the minimal one used in the list.
        return Response
            .ok(fHistoryBeanFactory.getBeanForEntity(historyEntity.get()))
              .build();
      }
      
      // A missing history entry and a missing template set both answer 404, so the status code
      // alone does not tell the caller which one was absent.
      return Response.status(Status.NOT_FOUND).build();
    }
    
    return Response.status(Status.NOT_FOUND).build();
    
  }
  
  @Path("/{templateSetId}/{historyEntityId}/restore")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresXsrfCheck
  public Response restoreFromHistoryEntity(
        @PathParam("templateSetId") int templateSetId,
        @PathParam("historyEntityId") int historyEntityId )
  {
    if (isSystemOrJiraAdmin() == false)
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    JEMHTemplateSetEntity templateSetEntity =
      fTemplateManager.getTemplateSetById(templateSetId);
    
    if (templateSetEntity != null)
    {
      Optional<JEMHTemplateHistoryEntity> historyEntity = 
        fTemplateHistoryService.getHistoryEntityById(historyEntityId);
      
      if ( historyEntity.isPresent() )
      {
        // Restoration is handed to the service, and the result reports whether it worked; the path
        // continues only once both lookups have succeeded.
        TemplateRestorationResult restorationResult =
          fTemplateHistoryService.restoreVersion(historyEntity.get());
        
        if (restorationResult.isSuccess())
        {
          // Success answers 200 with an empty body, so a client must fetch the history or template
          // set again to see the restored state.
          return Response.ok().build();
        }

        // A failed restore answers 400 with no body; the details in the restoration result are not
        // sent back.
        return Response.status(Status.BAD_REQUEST).build();
      }
      
      return Response.status(Status.NOT_FOUND).build();
    }
    
    // Same as the list endpoint: the template set id did not resolve, so the history entry is
    // never looked up.
    return Response.status(Status.NOT_FOUND).build();
  }
}
