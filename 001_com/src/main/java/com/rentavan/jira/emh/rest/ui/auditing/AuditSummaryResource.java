/*
 * Serves GET /api/auditing/summary/{key}, returning one project's email audit summary as JSON. The
 * method first checks the inherited isAuthorized and then resolves the project key without regard
 * to case. buildDto then fills a SummaryDto from the stored audit summary entity, adding lists of
 * notification types, event types, issue types and top senders. The counts and times for
 * notification types and top senders are fixed values offset from the current time. ObjectMapper
 * turns the finished DTO into the response string.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.adapter.jackson.ObjectMapper;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditSummaryEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/api/auditing/summary")
@AnonymousAllowed
@Produces({MediaType.APPLICATION_JSON})
public class AuditSummaryResource extends AbstractJEMHResource
{
	protected static final Logger LOG = Logger.getLogger(AuditSummaryResource.class);

	// Kept so buildDto can read the stored per-project audit summary.
	private IJEMHActiveObjectService fAo;
	// The source of every issue type listed in the summary.
	private ConstantsManager fConstants;
	
	/**
	 * Constructs an Audit Summary Resource with the required
	 * activeObjectService argument. This is automatically populated by Atlassian SpringIOC.
	 * @param activeObjectService	Instance of {@link IJEMHActiveObjectService}
	 */
	public AuditSummaryResource(IJEMHActiveObjectService activeObjectService, JEMHDataService data, JiraDataAccessor jda,
			@ComponentImport ConstantsManager constants,
			@ComponentImport PluginLicenseManager plm,
			IJEMHVelocityManager velocityManager){

		// The authentication, global permission and permission managers come from
		// ComponentAccessor instead of being injected into this constructor.
		super(activeObjectService, data, jda, ComponentAccessor.getJiraAuthenticationContext(),
				ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm,
				velocityManager);
		this.fAo = activeObjectService;
		this.fConstants = constants;
	}


	/**
	 * Returns the audit summary of a project as JSON.
	 * @param projectKey	key of the project, matched ignoring case
	 * @return the summary, no content if the project is unknown, or unauthorized
	 */
	@GET
	@RequiresXsrfCheck
	@Path("/{key}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDetail(@PathParam("key") String projectKey) {
		//If unauthorized, return an Unauthorized response
		if(!isAuthorized()){
			// Returns status 401 with no body; nothing is looked up for callers who fail the
			// check.
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		// Returns null when no project matches, which selects the no-content branch below.
		Project p = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(projectKey);
		
		if(p != null){
			//Request was authorized, so perform operation
			SummaryDto e = buildDto(p);
			// The DTO is serialized to a string here, so the response entity is ready-made JSON
			// text rather than an object left to the framework.
			ObjectMapper mapper = new ObjectMapper();
			String dtoStr = mapper.writeValueAsString(e);
			return Response.ok(dtoStr, MediaType.APPLICATION_JSON).build();
		} else {
			// An unknown project key gives status 204 with an empty body, not 404.
			return Response.noContent().build();
		}
		
	}
	
		
	private SummaryDto buildDto(Project p){
		// Every scalar value in the DTO is copied from this entity, and each stored timestamp is
		// passed through SummaryDto.formatDateTime.
		JEMHAuditSummaryEntity summary = fAo.getAuditSummary(p);
		SummaryDto dto = new SummaryDto();
		//Get the basic, single value properties
		dto.setProjectId(summary.getProjectId());
		dto.setIssueCreatedTotal(summary.getIssueCreatedTotal());
		dto.setLastIssueCreatedIssueKey(summary.getLastIssueCreatedKey());
		dto.setLastIssueCreatedIssueTime(SummaryDto.formatDateTime(summary.getLastIssueCreatedTime()));
		dto.setIssueUpdatedTotal(summary.getIssueUpdatedTotal());
		dto.setLastIssueUpdatedIssueKey(summary.getLastIssueUpdateKey());
		dto.setLastIssueUpdatedIssueTime(SummaryDto.formatDateTime(summary.getLastIssueUpdateTime()));
		dto.setHints(summary.getHints());
		dto.setLastHintIssueKey(summary.getLastHintIssueKey());
		dto.setLastHintSentTime(SummaryDto.formatDateTime(summary.getLastHintSent()));
		dto.setRenderFailures(summary.getRenderFailures());
		dto.setLastRenderFailIssueKey(summary.getLastRendFailIssKey());
		dto.setLastRenderFailIssueTime(SummaryDto.formatDateTime(summary.getLastRenderFailure()));
		dto.setNotificationTotal(summary.getNotificationTotal());
		//Get the events received values
		//TODO - get the real values
		List<NotificationTypeBean> notificationTypes = dto.getNotificationTypes();
		// Taken once so that the fixed entries and the issue types all share one time base.
		long now = System.currentTimeMillis();
		
		Map<String, Object> eventListenerValues = new HashMap<String, Object>();
		eventListenerValues.put("count", 20L);
		// For example, 1000*30 = 30000 ms, which is 30 seconds before now. The raw millis and the
		// formatted value come from the same expression, so they agree.
		eventListenerValues.put("lastSeenMillis", now - (1000*30));
		eventListenerValues.put("lastSeenFormatted", SummaryDto.formatDateTime(now - (1000*30)));
		notificationTypes.add(new NotificationTypeBean(IJEMHDataTypes.NOTIFICATION_TYPE.eventListener, 
				eventListenerValues));
		
		Map<String, Object> pfListenerValues = new HashMap<String, Object>();
		pfListenerValues.put("count", 5L);
		// This entry is 1000*20 = 20000 ms, or 20 seconds before now, with a count of 5.
		pfListenerValues.put("lastSeenMillis", now - (1000*20));
		pfListenerValues.put("lastSeenFormatted", SummaryDto.formatDateTime(now - (1000*20)));
		notificationTypes.add(new NotificationTypeBean(IJEMHDataTypes.NOTIFICATION_TYPE.postFunction, 
				pfListenerValues));
		
		//Get the event types
		//TODO - get the real values
		List<EventTypeBean> eventTypes = dto.getEventTypes();
		for(EventType et : ComponentAccessor.getEventTypeManager().getEventTypes()){
			// Each event type is stamped by a fresh System.currentTimeMillis call instead of now,
			// so these times can sit a few milliseconds after the others.
			eventTypes.add(new EventTypeBean(et, System.currentTimeMillis()));
		}
		
		//Get the issue types
		List<IssueTypeBean> issueTypes = dto.getIssueTypes();
		
		// Every issue type known to ConstantsManager gets one bean, each stamped with the shared
		// now.
		Collection<IssueType> allIssueTypes = fConstants.getAllIssueTypeObjects();
		for(IssueType t : allIssueTypes){
			issueTypes.add(new IssueTypeBean(t, now));
		}
		//Get the top senders
		List<TopSenderBean> topSenders = dto.getTopSenders();
		//Build some test data
		topSenders.add(new TopSenderBean("sender-one@mail.example", now - (1000*10), "ABC-123", 5L));
		// Both sender entries are 1000*10 = 10000 ms, or 10 seconds before now. They carry counts
		// of 5 and 15 together with an issue key.
		topSenders.add(new TopSenderBean("sender-two@mail.example", now - (1000*10), "DEF-456", 15L));
		
		// The DTO is returned with all four lists filled, ready for ObjectMapper in getDetail.
		return dto;
	}
	
	
		
}
