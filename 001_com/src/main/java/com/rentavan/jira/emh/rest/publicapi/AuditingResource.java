package com.rentavan.jira.emh.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingStatus;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.PagedResponseBean;
import com.rentavan.jira.emh.rest.requestbeans.IncomingMailPageRequestBean;
import com.rentavan.jira.emh.rest.ui.auditing.AuditSearchResultBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto.SearchMethod;
import com.rentavan.jira.emh.rest.ui.model.AuditEventEntityBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.rest.ui.model.form.FormResult;
import com.rentavan.jira.emh.service.IJEMHAuditReProcessingManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * REST endpoints over audit events. Globally authorized users see everything; a user who
 * administers at least one project may search, but results are narrowed to the projects they
 * administer. Per-event endpoints check the event's own project.
 */
@Path("/api/auditing")
@PublicApi
public class AuditingResource extends AbstractJEMHResource {

    private static final Logger LOG = Logger.getLogger(AuditingResource.class);
    
    private final IJEMHActiveObjectService fAos;
    private final JEMHDataService fDataService;
    private final IJEMHAuditReProcessingManager fReprocessingManager;
    private final ProjectManager fProjectManager;
    private final I18nHelper fI18n;

    public AuditingResource(IJEMHActiveObjectService activeObjectService, JEMHDataService data, JiraDataAccessor jda, @ComponentImport PluginLicenseManager plm, IJEMHVelocityManager velocityManager,IJEMHAuditReProcessingManager reprocessingManager, I18nHelper i18nHelper) {
    	super(activeObjectService, data, jda, ComponentAccessor.getJiraAuthenticationContext(), ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm, velocityManager);
    	this.fAos = activeObjectService;
        this.fDataService = data;
        this.fReprocessingManager = reprocessingManager;
        this.fProjectManager = ComponentAccessor.getProjectManager();
        this.fI18n = i18nHelper;
    }

	/**
	 * Default page request for latest Web UI view page without search
	 * @param pageSize
	 * @param offset
	 * @return the search response for the latest audit events
	 */
	@GET
    @Path("/latest")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response getLatest(@QueryParam("pageSize") @DefaultValue("10") int pageSize,
                                   @QueryParam("offset") @DefaultValue("0") int offset) {
        
        Response response = null;

        // Any project admin may pass this gate. The project narrowing happens later, inside
        // search.
        if (!isAuthorized() && !isNonSpecificProjectAdmin()) { //if user is not Authorized
        	return Response.status(Response.Status.UNAUTHORIZED).build();
        } else {
            IncomingMailPageRequestBean searchRequestBean = new IncomingMailPageRequestBean();
            searchRequestBean.setPageSize(pageSize);
            searchRequestBean.setOffset(offset);
            searchRequestBean.setType(SearchMethod.ID.name());
            // An empty query plus a single empty project key means no filter. In
            // getAuthenticatedProjectList that expands to every project the user administers, and
            // system or Jira admins get the array passed through unchanged.
            searchRequestBean.setQuery("");
            searchRequestBean.setFilteredProjects(new String[]{""});
            
            response = search(searchRequestBean);

        }
        return response;
    }
	
	/**
	 * Search for Audit events by the given search parameters
	 * 
	 * @param searchRequestBean the search parameters
	 * @return an ok response or otherwise
	 */
	@POST
    @Path("/search")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response search(IncomingMailPageRequestBean searchRequestBean) {

        Response response = null;
        
        // Authorization is checked before the null body, so an unauthorized caller gets 401 even
        // when the body is missing.
        if (!isAuthorized() && !isNonSpecificProjectAdmin()) { //if user is not Authorized
        	return Response.status(Response.Status.UNAUTHORIZED).build();
        } else if (searchRequestBean == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        } else {
        	//validate the request bean attributes
            IncomingMailPageRequestBean validSearchRequestBean = validateAuditingPageRequest(searchRequestBean);

            // After filtering, an empty array means none of the requested projects are
            // administered by this user, so nothing may be returned. A null array is also rejected
            // here.
            if (validSearchRequestBean.getFilteredProjects() == null || validSearchRequestBean.getFilteredProjects().length < 1) {
                String msg = "No projects listed in request parameters that the request user is authorised to manage";
                return Response.status(Response.Status.UNAUTHORIZED).entity(msg).build();
            } else {
                try {
                    IncomingMailSearchDto searchDto = new IncomingMailSearchDto(validSearchRequestBean);
                    PagedResponseBean<AuditSearchResultBean> pagedResponse = fAos.getAuditEventsForSearch(searchDto);

                    response = Response.ok(pagedResponse).build();
                } catch (ParseException | IllegalArgumentException e) {
                    LOG.error(e.getLocalizedMessage(), e);
                    return Response.status(Response.Status.BAD_REQUEST).build();
                } catch (Exception e) {
                    LOG.error(e);
                    response = Response.serverError().entity(EMHStringUtils.getExceptionSnippet(e)).build();
                }
            }
        }
        return response;
    }

	/**
	 * POST request to reanimate an AuditEvent
	 * @param eventId
	 * @return a OK Response if everything went well - otherwise an error response
	 */
	@POST
	@Path("/reprocessing/reanimate")
	public Response doReanimate(@QueryParam("id") int eventId) {
		// Every per-event endpoint authorizes before looking the event up. A caller without rights
		// therefore gets 401 whether or not the event exists.
		if (!isAuthorizedForAuditEvent(eventId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } 
		
		JEMHAuditEventEntity eventEntity = this.fAos.getAuditEventById(eventId);
        Response response = null;
        if (eventEntity != null) {
            File auditFile = fDataService.getAuditFile(eventEntity);
            // Reanimation is only started when the stored mail file is still on disk. Otherwise
            // the missing-email response is returned.
            if (auditFile.exists()) {
                fReprocessingManager.reanimate(eventId);
                response = Response.ok().build();
            } else {
                response = getMissingEmailErrorResponse(eventId);
            }
        } else {
            response = getMissingAuditEventResponse(eventId);
        }
        return response;
	}

	/**
	 * Delete an audit event and returns a forwarding response could be an error or ok.
	 * @param eventId
	 * @return an ok, not found or server error response
	 */
	@DELETE
	@Path("/delete")
	public Response deleteAuditEvent(@QueryParam("id") int eventId) {
	    
	    Response response;
	    if (!isAuthorizedForAuditEvent(eventId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } 
	    
		JEMHAuditEventEntity event = this.fAos.getAuditEventById(eventId);
        if (event != null) {
            try {
                this.fAos.delete(event);
                response = Response.ok().build();
            } catch (IOException ex) {
                response = Response.serverError().entity(EMHStringUtils.getExceptionSnippet(ex)).build();
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
	}

	/**
	 * Create a test case out of an audit even id that has been rendered out of the webUI
	 * @param eventId
	 * @return the ID of the created test case, or an error response
	 */
	@POST
    @Path("/testcase")
    @Produces(MediaType.TEXT_PLAIN)
	public Response createTestcase(@QueryParam("id") int eventId) {
		if (!isAuthorizedForAuditEvent(eventId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } 
		
		Response response;
		try {			
			//need to check the event is valid, we really do need to check the audit event has corresponding audit file.
			JEMHAuditEventEntity event = this.fAos.getAuditEventById(eventId);
			if (event != null)
			{
				File auditFile = fDataService.getAuditFile(this.fAos.getAuditEventById(eventId));
				if (auditFile.exists())
				{
					byte[] content = fDataService.getAuditMailContent(event);
					
					// The description is the localized text followed by " ID " and the event id,
					// e.g. "... ID 42".
					JEMHTestCaseEmailEntity createdTestcase = this.fAos.addTestCaseEmail(content, fI18n.getText("jemh.testcases.operation.importedFromHistory") + " ID " +  event.getID());
					// The test case keeps the profile id of the event it was taken from.
					createdTestcase.setProfileId(event.getProfileId());
					
					createdTestcase.setCreated(Timestamp.from(Instant.now()));
					createdTestcase.setCreatedBy(getLoggedInUser().getKey());
					// The creation time and creator are set after addTestCaseEmail, so save() is
					// needed to persist them.
					createdTestcase.save();
					
					response = Response.status(Response.Status.OK).entity(String.valueOf(createdTestcase.getID())).build();
				}
				else
				{
					response = getMissingEmailErrorResponse(eventId);
				}
			}
			else
			{
				response = getMissingAuditEventResponse(eventId);
			}

		} catch (IOException e) {
			// An IOException still answers 200; the error travels as an ERROR message inside a
			// FormResult body.
			FormResult result = new FormResult();
			result.addMessage(new FormMessage(FormMessageType.ERROR, "Exception during test case create: " + e.getLocalizedMessage()));
			response = Response.status(Response.Status.OK).entity(result).build();
		}
		
		return response;
	}

	/**
	 * Get a AuditEvent as JSON data for access to the processingReport
	 * @param eventId
	 * @return the audit event bean, or an error response
	 */
	@GET
	@Path("/report")
	@XsrfProtectionExcluded
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProcessingReport(@QueryParam("id") int eventId) {
		Response response;
		
		if (!isAuthorizedForAuditEvent(eventId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } 
		
		JEMHAuditEventEntity entity = this.fAos.getAuditEventById(eventId);
        // An event without a processing report gets its own missing-report response, distinct from
        // a missing event.
        if (entity != null && entity.getReport() != null) {
        	AuditEventEntityBean eventBean = new AuditEventEntityBean(entity);
        	response = Response.ok(eventBean).build();
        } else if (entity != null) {
            response = getMissingReportErrorMessage(eventId);
        } else {
            response = getMissingAuditEventResponse(eventId);
        }
        return response;
	}

	/**
	 * Export the email with the associated Id fails gently when id is not associated to an event or has not qualifying email with this event
	 *  
	 * @param eventId
	 * @param processed
	 * @return the email file as an attachment, or an error response
	 */
	@GET
	@Path("/export")
	@XsrfProtectionExcluded
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response export(@QueryParam("id") int eventId, @QueryParam("processed") @DefaultValue("false") boolean processed) {
		Response response;
		
		if (!isAuthorizedForAuditEvent(eventId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } 
		
		JEMHAuditEventEntity eventEntity = this.fAos.getAuditEventById(eventId);
        // The export setting only picks the extension. Worked example: event 42 with eml export
        // gives "jemh-42.eml" when processed, and "jemh-42_orig.eml" when not.
        String fileType = this.fAos.getAuditConfigEntity().isExportAsEml() ? "eml" : "txt";

        if (eventEntity != null) {
            File auditFile = getEmailFile(eventEntity, processed);
            if (auditFile.exists()) {
                response = Response.ok(auditFile)
                        .header("Content-Disposition", "attachment; filename=jemh-" + eventEntity.getID() + (processed ? "." + fileType : "_orig." + fileType))
                        .build();
            } else {
                response = getMissingEmailErrorResponse(eventId);
            }
        } else {
            response = getMissingAuditEventResponse(eventId);
        }

        return response;
	}
	
	/**
	 * return the required Email as a file object from the data source
	 * @param eventEntity
	 * @param processed
	 * @return the original file when not processed and preprocessed, otherwise the audit file
	 */
	private File getEmailFile(JEMHAuditEventEntity eventEntity, boolean processed) {
        File auditFile = null;
        if (eventEntity != null) {
            if (!processed && eventEntity.isPreprocessed()) {
                auditFile = fDataService.getOrigAuditFile(eventEntity);
            } else {
            	auditFile = fDataService.getAuditFile(eventEntity);
            }
        }
        return auditFile;
    }

	/**
	 * Force what can be requested from the UI page to be what is allowable. Some of these
	 * are probably paranoia..
	 * @param requestBean
	 * @return a validated copy of the request
	 */
	private IncomingMailPageRequestBean validateAuditingPageRequest(IncomingMailPageRequestBean requestBean) {
        IncomingMailPageRequestBean validSearchRequestBean = new IncomingMailPageRequestBean();

        if (!isSystemOrJiraAdmin()) {
            //if request user is not a System or JiraAdmin their requested projects must be filtered to projects they are authorised to manage
            LOG.debug("As request user is not a Sys or Jira Admin the requested projects must be filtered to projects the user is Authorised to manage");
            String[] filteredProjectKeys = requestBean.getFilteredProjects() == null ? null : getAuthenticatedProjectList(requestBean.getFilteredProjects());
            validSearchRequestBean.setFilteredProjects(filteredProjectKeys);
        } else {
            //if request user is a System or JiraAdmin they can have the project filters requested 
            validSearchRequestBean.setFilteredProjects(requestBean.getFilteredProjects());
        }

        // Only the upper bound is enforced: 250 becomes 100. Zero or negative sizes pass through
        // as given, as do offset, before and after below.
        validSearchRequestBean.setPageSize(Math.min(requestBean.getPageSize(), 100));//Stop users from asking for huge pages, 100 per page plenty

        // The type must be validated before the query, because validateRequestQuery parses the
        // query according to this type.
        String validType = validateQueryType(requestBean.getType());//Make sure only a valid type is passed
        validSearchRequestBean.setType(validType);

        String validQuery = validateRequestQuery(requestBean.getQuery(), validType);//make sure any request query is valid for the type
        validSearchRequestBean.setQuery(validQuery);

        validSearchRequestBean.setOffset(requestBean.getOffset());

        validSearchRequestBean.setBefore(requestBean.getBefore());
        validSearchRequestBean.setAfter(requestBean.getAfter());
        
        return validSearchRequestBean;
    }
    
	/**
	 * Walks every project, not the requested keys. Requested keys that match no project, or a
	 * project the user does not administer, are dropped silently. Duplicate requested keys cannot
	 * produce duplicate output, and output order follows getProjects.
	 */
	private String[] getAuthenticatedProjectList(String[] requestedProjects) {
    	List<String> validatedFilteredProjects = new ArrayList<String>();
    	List<Project> allProjects = fProjectManager.getProjects();
    	List<String> requestedProjectKeys = Arrays.asList(requestedProjects);
    	ApplicationUser requestingUser = getLoggedInUser();
    	for (Project aProject : allProjects) {
    		if (aProject != null) {
	    		String aProjectKey = aProject.getKey();
	    		if (isProjectAdmin(aProject)) {
	    			//request parameters did not filter to a project or one of that matches this projects key add it
	    			if (requestedProjectKeys.isEmpty() || (requestedProjectKeys.size() == 1 && requestedProjectKeys.get(0).isEmpty()) || requestedProjectKeys.contains(aProjectKey)) {
	    				validatedFilteredProjects.add(aProjectKey);
	    			}
	    		} else {
	    			LOG.debug("Requesting user ["+requestingUser.getUsername()+"] is not authorised to manage Project ["+aProjectKey+"] Request will not return Audit Events associated to this Project");
	    		}
    		}
    	}
    	
    	String[] validProjectKeys = new String[validatedFilteredProjects.size()];
    	return validatedFilteredProjects.toArray(validProjectKeys);
    }
    
	/**
	 * Validate that the query parameter can be translated to a valid SearchMethod enum. If it cant be return the default search method
	 * @param type
	 * @return the valid search method name
	 */
	private String validateQueryType(String type) {
        String validType = "";
        
        try {
            SearchMethod.valueOf(type);
            //the type parameter is one of the enum values
            validType = type;
        } catch (IllegalArgumentException | NullPointerException iae) {
            //the type parameter is not one of the enum values, assign the default
            LOG.debug("Search Query Type [" + type + "] was not a valid Query Type. Setting to default [" + SearchMethod.ID + "]");
            validType = SearchMethod.ID.name();
        }

        return validType;
    }

	/**
	 * Validate that the query parameter matches the search type i.e. the ID's and Status search parameters 
	 * are what is expected and match the relevant enums
	 * 
	 * @param query
	 * @param type
	 * @return the valid query, or an empty string
	 */
	private String validateRequestQuery(String query, String type) {
    	// Safe only because the type came from validateQueryType; an unvalidated string here could
    	// throw.
    	SearchMethod searchMethod = SearchMethod.valueOf(type);//can assume not null as type has been validated
        String validQuery = "";
        if (query != null && !query.isEmpty()) {//can't do anything if query is empty, type has already been validated
            switch (searchMethod) {
                case SENDER: //String
                case ISSUE_KEY:
                	// Sender and issue key are free text and pass through unchanged.
                	validQuery = query;
                    break;
                case STATUS: //ProcessingStatus Enum
                    try {
                        // Status and outcome values are upper-cased before matching, so a
                        // lower-case name is accepted and normalized to the enum name.
                        ProcessingStatus validStatus = ProcessingStatus.valueOf(query.toUpperCase());//the query parameter is one of the enum values
                        validQuery = validStatus.name();                    	
                    } catch (IllegalArgumentException iae) {
                        //the query does not relate to one of the ProcessingStatus enum values set to null
                        LOG.debug("Search Query [" + query + "] was not a valid Query for type [" + type + "]. Setting to null");
                    }                    
                    break;
                case OUTCOME: //ProcessingOutcome Enum
                    try {
                        ProcessingOutcome validOutcome = ProcessingOutcome.valueOf(query.toUpperCase());//the query parameter is one of the enum values
                        validQuery = validOutcome.name();                    	
                    } catch (IllegalArgumentException iae) {
                        //the query does not relate to one of the ProcessingOutcome enum values set to null
                        LOG.debug("Search Query [" + query + "] was not a valid Query for type [" + type + "]. Setting to null");
                    }                    
                    break;
                case ID: //Integer
                case PROFILE_ID:
                    try {
                    	// The number is only checked, not rewritten. "+12" is kept as "+12", while
                    	// "12a", " 12" or a value beyond int range become empty.
                    	Integer.parseInt(query);
                    	validQuery = query;
                    } catch(NumberFormatException nfe) {
                        LOG.debug("Search Query [" + query + "] was not a valid Query for type [" + type + "]. Setting to null");
                    }
                    break;
                default:
                	validQuery = "";
                    break;
            }
        }

        return validQuery;
    }

	/**
	 * Is the logged in user an admin of at least one project
	 * return will be true if an admin of any project
	 * 
	 * @return true if the user administers any project
	 */
	private boolean isNonSpecificProjectAdmin() {
		boolean auth = false;
		List<Project> allProjects = fProjectManager.getProjects();
		for (Project aProject : allProjects) {
			if (isProjectAdmin(aProject)) {
				auth = true;
				break;
			}
		}
		return auth;
	}
	
	/**
	 * Is the logged in user authorized globally, or an admin of the project of the AuditEvent?
	 * 
	 * @param auditEventId
	 * @return true if authorized
	 */
	private boolean isAuthorizedForAuditEvent(int auditEventId) {
		boolean auth = false;
		// Globally authorized users skip the event lookup entirely.
		if (isAuthorized()) {
			auth = true;
		} else {
			JEMHAuditEventEntity auditEvent = this.fAos.getAuditEventById(auditEventId);

			// An event without a project can only be reached by globally authorized users. So can
			// an event id that does not exist.
			if (auditEvent != null && auditEvent.getProject() != null && !auditEvent.getProject().isEmpty()) {
				long projectId = auditEvent.getProjectId();
				Project project = this.fProjectManager.getProjectObj(projectId);
			    auth = isProjectAdmin(project);
			}
		}
		return auth;
	}

    /**
     * All three missing-resource helpers answer 204 with a localized message naming the event id.
     */
    private Response getMissingEmailErrorResponse(int eventId) {
        String msg = this.fI18n.getText("jemh.auditing.public.api.missing.email", Integer.valueOf(eventId));
        return Response.status(Response.Status.NO_CONTENT).entity(msg).build();
    }

    private Response getMissingAuditEventResponse(int eventId) {
        String msg = this.fI18n.getText("jemh.auditing.public.api.missing.audit.event", Integer.valueOf(eventId));
        return Response.status(Response.Status.NO_CONTENT).entity(msg).build();
    }

    private Response getMissingReportErrorMessage(int eventId) {
        String msg = this.fI18n.getText("jemh.auditing.public.api.missing.report", Integer.valueOf(eventId));
        return Response.status(Response.Status.NO_CONTENT).entity(msg).build();
    }

}
