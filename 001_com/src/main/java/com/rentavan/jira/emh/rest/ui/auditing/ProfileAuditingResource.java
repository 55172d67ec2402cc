/*
 * REST endpoints under /auditing/profile let an authorized user page through profile audit
 * records, view one record, restore a profile from it, export its stored XML, or delete every
 * record. Each handler checks isAuthorized before doing anything else. The handlers then look up
 * entities through ProfileAuditingService and turn them into response beans with
 * ProfileAuditBeanFactory. Lookups by id share one pattern: an id with no record gives 404.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.PagedResponseBean;
import com.rentavan.jira.emh.rest.requestbeans.ProfileAuditPageRequestBean;
import com.rentavan.jira.emh.rest.ui.factory.ProfileAuditBeanFactory;
import com.rentavan.jira.emh.rest.ui.model.MinimalProfileAuditBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormResult;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.ProfileAuditingService.ProfileRestorationResult;
import com.rentavan.jira.emh.service.SearchResponse;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

@Path("/auditing/profile")
public class ProfileAuditingResource extends AbstractJEMHResource
{
	/**
	 * Shared by every handler; it finds, restores and deletes the audit entities.
	 */
	private final ProfileAuditingService fProfileAuditingService;
	/**
	 * Builds minimal beans for list rows and full beans for a single record.
	 */
	private final ProfileAuditBeanFactory fProfileAuditBeanFactory;

	public ProfileAuditingResource(
		IJEMHActiveObjectService aos,
		JEMHDataService data,
		JiraDataAccessor jda,
		@ComponentImport JiraAuthenticationContext authenticationContext,
		@ComponentImport GlobalPermissionManager globalPermissionManager,
		@ComponentImport PermissionManager issuePermissionManager,
		@ComponentImport PluginLicenseManager plm,
		ProfileAuditingService profileAuditingService,
		ProfileAuditBeanFactory profileAuditBeanFactory,
		IJEMHVelocityManager velocityManager)
	{
		super(aos,
			data,
			jda,
			authenticationContext,
			globalPermissionManager,
			issuePermissionManager,
			plm,
			velocityManager);
		fProfileAuditingService = profileAuditingService;
		fProfileAuditBeanFactory = profileAuditBeanFactory;
	}

	@RequiresXsrfCheck
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response getAuditEvents(ProfileAuditPageRequestBean pageRequestBean)
	{
		if(!isAuthorized())
		{
			return Response.status(Status.UNAUTHORIZED).build();
		}

		// Pages are numbered from 1, so page 3 with page size 20 gives startIndex 40, while page 0
		// or 1 gives 0. The value only goes into the response bean; the service below gets the
		// page number itself.
		int startIndex = 0;
		if(pageRequestBean.getPage() > 1)
		{
			startIndex = (pageRequestBean.getPage() - 1) * pageRequestBean.getPageSize();
		}

		// The service gets the page size and page number plus the profile and user filters, and
		// returns this page of entities together with a total count.
		SearchResponse<JEMHProfileAuditEntity> searchResponse = fProfileAuditingService.findProfileAuditEntities(pageRequestBean.getPageSize(), pageRequestBean.getPage(),
			pageRequestBean.getFilteredProfiles(), pageRequestBean.getFilteredUsers());
		// Each entity on the page becomes a minimal bean, and the list order is kept in the array.
		MinimalProfileAuditBean[] auditBeans = searchResponse.getFilteredResults().stream()
			.map(fProfileAuditBeanFactory::getMinimalBeanForEntity).toArray(MinimalProfileAuditBean[]::new);

		// The total count, page size and offset go back with the beans so the client can draw
		// paging controls.
		PagedResponseBean<MinimalProfileAuditBean> responseBean = new PagedResponseBean<>(searchResponse.getTotalResultCount(), pageRequestBean.getPageSize(), startIndex,
			auditBeans);
		return Response.ok(responseBean).build();
	}

	/**
	 * Returns the full bean for one record, or 404 when no record has that id.
	 */
	@GET
	@Path("/{auditEventId}")
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
	public Response getAuditEvent(@PathParam("auditEventId") int auditEventId)
	{
		if(!isAuthorized())
		{
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Optional<JEMHProfileAuditEntity> auditEvent = fProfileAuditingService.getProfileAuditEntityById(auditEventId);
		if(auditEvent.isPresent())
		{
			return Response.ok(fProfileAuditBeanFactory.getBeanForEntity(auditEvent.get())).build();
		}
		else
		{
			return Response.status(Status.NOT_FOUND).build();
		}
	}

	/**
	 * A missing record gives 404. A failed restore gives 400 with the service's errors in a
	 * FormResult, and success gives an empty 200.
	 */
	@RequiresXsrfCheck
	@POST
	@Path("/{auditEventId}/restore")
	public Response restoreProfileFromAuditEvent(@PathParam("auditEventId") int auditEventId)
	{
		if(!isAuthorized())
		{
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Optional<JEMHProfileAuditEntity> auditEvent = fProfileAuditingService.getProfileAuditEntityById(auditEventId);
		if(auditEvent.isPresent())
		{
			ProfileRestorationResult profileRestorationResult = fProfileAuditingService.restoreProfile(auditEvent.get());
			if(profileRestorationResult.isSuccess())
			{
				return Response.ok().build();
			}
			else
			{
				// The restore errors are copied into the FormResult as its messages.
				FormResult formResult = new FormResult();
				formResult.addMessages(profileRestorationResult.getErrors());
				return Response.status(Status.BAD_REQUEST).entity(formResult).build();
			}
		}
		else
		{
			return Response.status(Status.NOT_FOUND).build();
		}
	}

	/**
	 * Deletes every audit record, with no filter.
	 */
	@DELETE
	@RequiresXsrfCheck
	public Response deleteAllAuditEvents(@QueryParam("atl_token") String atlToken)
	{
		// Both checks must pass, and the token check is skipped when the user is not authorized.
		// Either failure gives 401 and deletes nothing.
		if(isAuthorized() && isTokenValid(atlToken))
		{
			fProfileAuditingService.deleteAllProfileAuditEntities();
			return Response.ok().build();
		}
		else
		{
			return Response.status(Status.UNAUTHORIZED).build();
		}
	}

	/**
	 * The second path segment picks which stored XML to send. Only "before" and "after" match, so
	 * any other value, or a record whose chosen XML is null, gives 400.
	 */
	@GET
	@Path("/{auditEventId}/export/{beforeOrAfterUpdate}")
	@RequiresXsrfCheck
	public Response exportAuditEventBeforeUpdate(@PathParam("auditEventId") int auditEventId, @PathParam("beforeOrAfterUpdate") String beforeOrAfterUpdate)
	{
		if(!isAuthorized())
		{
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Optional<JEMHProfileAuditEntity> auditEvent = fProfileAuditingService.getProfileAuditEntityById(auditEventId);
		if(auditEvent.isPresent())
		{
			String profileXml = null;

			if("before".equals(beforeOrAfterUpdate))
			{
				profileXml = auditEvent.get().getProfileXmlBeforeUpdate();
			}
			else if("after".equals(beforeOrAfterUpdate))
			{
				profileXml = auditEvent.get().getProfileXmlAfterUpdate();
			}

			// The lambda below can capture only an effectively final variable, so the XML is
			// copied here.
			final String finalProfileXml = profileXml;

			if(finalProfileXml != null)
			{
				// The bytes are written when the response body is sent, not when this method
				// returns.
				final StreamingOutput fileStream = (os) -> {
					// The bytes use UTF-8.
					os.write(finalProfileXml.getBytes(StandardCharsets.UTF_8));
					os.flush();
				};

				// For example, event 12 with "after" gives the file name 12after.xml.
				final String fileName = auditEventId + beforeOrAfterUpdate + ".xml";
				return Response.ok(fileStream).header("content-disposition", "attachment; filename = " + fileName).build();
			}
			else
			{
				return Response.status(Status.BAD_REQUEST).build();
			}
		}
		else
		{
			return Response.status(Status.NOT_FOUND).build();
		}
	}
}
