package com.rentavan.jira.emh.rest.ui.blacklisting;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.BlacklistBean;
import com.rentavan.jira.emh.api.integration.ITBlacklistingManager;
import com.rentavan.jira.emh.api.integration.beans.BlacklistFingerprintBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistSizeBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistSubjectBean;
import com.rentavan.jira.emh.api.integration.beans.BlacklistUrlBean;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.auditing.EnablementBean;
import com.rentavan.jira.emh.rest.ui.auditing.ErrorResponseBean;
import com.rentavan.jira.emh.rest.ui.model.BlacklistAttachmentPurgeStatus;
import com.rentavan.jira.emh.service.IJEMHImportExportHelper;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * REST resource under /blacklisting. The class is AnonymousAllowed, so each endpoint does its own
 * permission check before any work.
 */
@Path("/blacklisting")
@AnonymousAllowed
@Produces({MediaType.APPLICATION_JSON})
public class BlacklistingResource extends AbstractJEMHResource
{
	private static final Logger LOG = Logger.getLogger(BlacklistingResource.class);
	
    private static final String MESSAGE_KEY = "message";
    private static final String STATUS_KEY = "status";
    private static final int ATTACHMENT_MINIMUM_SIZE = 1024;
	
	private final ApplicationProperties fApplicationProperties;
	private final IJEMHActiveObjectService fAo;
	private final AttachmentManager fAttachmentManager;
	private final IssueManager fIssueManager;
	private final ProjectManager fProjectManager;
	private final IJEMHImportExportHelper fImpExpHelper;
	private final ITBlacklistingManager fItBlacklistingManager;
	private final ProfileService fProfileService;
	// transient objects
	private static BlacklistAttachmentPurgeStatus gCurrentStatus = null;

	// The attachment, issue and project managers come from ComponentAccessor, not from the
	// constructor arguments.
	public BlacklistingResource(IJEMHActiveObjectService activeObjectService, JEMHDataService data, JiraDataAccessor jda,
			@ComponentImport JiraAuthenticationContext authenticationContext,
			@ComponentImport PluginLicenseManager plm,
			@ComponentImport GlobalPermissionManager globalPermissionManager,
			@ComponentImport PermissionManager permissionManager,
			ApplicationProperties applicationProperties,
			IJEMHVelocityManager velocityManager,
			IJEMHImportExportHelper importExportHelper,
			ITBlacklistingManager itBlacklistingManager,
			ProfileService profileService)
	{
		super(activeObjectService, data, jda, authenticationContext, globalPermissionManager, permissionManager, plm, velocityManager);
		this.fAo = activeObjectService;
		this.fAttachmentManager = ComponentAccessor.getAttachmentManager();
		this.fIssueManager = ComponentAccessor.getIssueManager();
		this.fProjectManager = ComponentAccessor.getProjectManager();
		this.fApplicationProperties = applicationProperties;
		this.fImpExpHelper = importExportHelper;
		this.fProfileService = profileService;
		this.fItBlacklistingManager = itBlacklistingManager;
	}

	/**
	 * Removes attachments matching the blacklist entry from the issues of a single project.
	 * The client may poll the purge status while this runs.
	 * 
	 * @param projectKey key of the project to scan
	 * @param blacklistItemId id of the blacklist entry
	 * @return the purge status
	 */
	@GET
	@Path("/wipeFromProject/{projectKey}/{blacklistItemId}")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response wipeFromProject(@Context HttpServletRequest req,
									@PathParam("projectKey") String projectKey,
			 						@PathParam("blacklistItemId") Integer blacklistItemId,
			 						@QueryParam("atl_token") String atl_token)
	{
		// The entity is loaded before the permission check because non-admin callers are
		// authorized through the project stored on the entity.
		JEMHBlacklistingEntity blacklistEntity = fAo.getBlacklistEntity(blacklistItemId);
		Project po;
		
		// System or Jira admins may purge any project named by the path key. Other callers are
		// limited to the entity's own project and must administer it.
		if(isAuthorized())
			po = fProjectManager.getProjectObjByKey(projectKey);
		else
		{
			// project administrators may manage the blacklist entries of their own projects
			if(blacklistEntity == null || blacklistEntity.getProject() == null)
				return Response.noContent().status(Status.UNAUTHORIZED).build();
			
			// For project admins the projectKey path parameter is not used; the entity's project
			// decides what gets purged.
			po = fProjectManager.getProjectObjByKey(blacklistEntity.getProject());
			
			if(po==null || !isProjectAdmin(po))
				return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		
		// create a new status entry unless a purge is already running
		if(startPurge())
		{
			if(gCurrentStatus == null)
				gCurrentStatus = new BlacklistAttachmentPurgeStatus();
			
			// A missing project or entity is reported through the status exception text. The HTTP
			// response is still 200.
			if(po == null)
				gCurrentStatus.setException("project not found: " +projectKey);
			else if(blacklistEntity == null)
				gCurrentStatus.setException("blacklisting entity not found: " +blacklistItemId);
			else
				// do the purge work
				purgeProject(po, blacklistEntity);
			
			finishPurge();
		}
		
		// Authorized callers always get 200 with the shared status as the body. Purge failures
		// appear only inside that body.
		return Response.ok(gCurrentStatus).build();
	}

	// Atomically claims the purge when none is running and initialises the shared status.
	private static synchronized boolean startPurge()
	{
		if(gCurrentStatus == null || gCurrentStatus.getStatus() == BlacklistAttachmentPurgeStatus.PURGE_STATUS.NOT_RUNNING)
		{
			// Each run gets a new status object, so counters and messages from an earlier run are
			// not carried into this one.
			initCurrentStatus();
			return true;
		}
		return false;
	}

	private static synchronized void finishPurge()
	{
		// stamp the completion, can be used as query to finish polling for updates
		gCurrentStatus.setCompleted(new Date().toString());
		// put the status off running here to release the lock
		gCurrentStatus.setStatus(BlacklistAttachmentPurgeStatus.PURGE_STATUS.NOT_RUNNING);
	}

	// Replaces the shared status and marks it RUNNING. Started and completed are stored as
	// Date.toString() text.
	private static void initCurrentStatus()
	{
		gCurrentStatus = new BlacklistAttachmentPurgeStatus();
		gCurrentStatus.setStatus(BlacklistAttachmentPurgeStatus.PURGE_STATUS.RUNNING);
		gCurrentStatus.setStarted(new Date().toString());
	}
	
	/**
	 * Removes attachments matching the blacklist entry from the issues of all projects.
	 * The client may poll the purge status while this runs.
	 * 
	 * @param blacklistItemId id of the blacklist entry
	 * @return the purge status
	 */
	@GET
	@Path("/wipeFromAllProjects/{blacklistItemId}")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response wipeFromAllProjects(@Context HttpServletRequest req,
										@PathParam("blacklistItemId") Integer blacklistItemId,
										@QueryParam("atl_token") String atl_token)
	{
		// Only system or Jira admins may purge across all projects. Project admins have no path
		// here.
		if(!isAuthorized())
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		
		// create a new status entry unless a purge is already running
		if(startPurge())
		{
			if(gCurrentStatus == null)
				gCurrentStatus = new BlacklistAttachmentPurgeStatus();
			
			JEMHBlacklistingEntity blacklistEntity = fAo.getBlacklistEntity(blacklistItemId);
			if(blacklistEntity == null)
				gCurrentStatus.setException("blacklisting entity not found: " +blacklistItemId);
			else
			{
				// Every project is scanned in turn with the same entity, and all of them add to
				// one shared status.
				List<Project> allProjects = (List<Project>) ComponentAccessor.getProjectManager().getProjectObjects();
				// do the purge work
				for (Iterator<Project> iterator = allProjects.iterator(); iterator.hasNext();)
				{
					Project project = iterator.next();
					if(project != null)
						purgeProject(project, blacklistEntity);
				}
			}
			
			finishPurge();
		}
		
		return Response.ok(gCurrentStatus).build();
	}
	
	/**
	 * @return the current status of the attachment purge
	 */
	@GET
	@Path("/purgeStatus")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response purgeStatus(@QueryParam("projectKey") String projectKey, @QueryParam("atl_token") String atl_token)
	{
		if(!isAuthorized())
		{
			Project po = fProjectManager.getProjectObjByKey(projectKey);
			if(po == null || !isProjectAdmin(po))
				return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		
		// return current status of the supposed atomic object
		BlacklistAttachmentPurgeStatus status = gCurrentStatus;
		// Returns whatever status the last purge left behind. Before the first purge since startup
		// this is null.
		return Response.ok(status).build();
	}
	
	/**
	 * Scans every issue of the project and removes attachments matching the blacklist entry.
	 * 
	 * @param po project to scan
	 * @param blacklistEntity blacklist entry to match against
	 */
	private void purgeProject(Project po, JEMHBlacklistingEntity blacklistEntity)
	{
		// Any exception while scanning one project is written to the status and not rethrown, so
		// the all-projects loop goes on to the next project.
		try
		{
			// gets all issues for such project and checks each attachment one by one
			Collection<Long> unsortedProjectIssues = ComponentAccessor.getIssueManager().getIssueIdsForProject(po.getId());
			
			// do the purge work - and allow project/issue sorting by ID asc
			List<Long> sortedList = null;

			// Collections.sort needs a List. A returned List is sorted in place; any other
			// collection is first copied into an ArrayList.
			if(unsortedProjectIssues instanceof List)
			{
				sortedList = (List<Long>)unsortedProjectIssues;
				
				Collections.sort(sortedList);
			}
			else
			{
				sortedList = new ArrayList<Long>(unsortedProjectIssues);
				
				Collections.sort(sortedList);
			}
			
			// The number of ids listed is the base for the percentage, including ids whose issue
			// can't be loaded.
			int issueCount = sortedList.size();
			
			LOG.debug("Project ["+po.getKey()+"] has "+sortedList.size()+" issues to scan");
			
			if(issueCount > 0)
			{
				// Counts only issues that loaded. The integer percentage truncates: 3 of 7 issues
				// gives 300 / 7 = 42.
				int idxCount=0;

				// check each issue
				for (Long issueId : sortedList)
				{
					// Ids that don't resolve to an issue are skipped and don't raise idxCount.
					Issue issue = fIssueManager.getIssueObject(issueId);
					
					if( issue != null)
					{
						// The shared status is passed so the last processed key is updated as each
						// issue finishes.
						checkAndRemove(blacklistEntity, issue, gCurrentStatus);
						// count processed issues
						idxCount++;
					}
					// monitor the status of the scan
					gCurrentStatus.setPercentOverall( (idxCount*100) / issueCount );
				}
			}
		}
		catch(Exception e)
		{
			gCurrentStatus.setException(e.getLocalizedMessage());
		}
	}

	/**
	 * @param blacklistEntity which contains the hashing details
	 * @param issue which contains the attachments to check
	 * @param status for atomic updates
	 * @throws IOException 
	 */
	private void checkAndRemove(JEMHBlacklistingEntity blacklistEntity, Issue issue, BlacklistAttachmentPurgeStatus status)
			throws IOException
	{
		// check attachments
		List<Attachment> issueAtts = fAttachmentManager.getAttachments(issue);
		// Issues without attachments still have their key recorded as last processed.
		int attCount = issueAtts.size();

		// perform the scan
		if(attCount > 0)
		{
			int blacklistSize = blacklistEntity.getSize();
			String blacklistedHash = blacklistEntity.getAttachmentHash();
			String blacklistMimeType = blacklistEntity.getContentType();
			
			// Entries without a hash, or with a size of zero or less, never match an attachment,
			// so nothing is deleted for them here.
			if( blacklistedHash != null && blacklistSize > 0)
			{
				// compare existing attachment's hash
				for (Attachment attachment : issueAtts)
				{
					// The file size must equal the entity size exactly. A near miss is not hashed.
					boolean sameSize = attachment.getFilesize() == blacklistSize;

					if( sameSize)
					{
						// An attachment with no MIME type never matches. An entity with no content
						// type never matches either, since equals(null) is false.
						boolean sameType = attachment.getMimetype() != null && attachment.getMimetype().equals(blacklistMimeType);
	
						if( sameType )
						{
							// only hash the content when size and type already match
							fAttachmentManager.streamAttachmentContent(attachment, attachmentStream -> compareHashAndRemoveIfMatch(attachment, attachmentStream, blacklistedHash));
						}
					}
				}
			}
		}
		// even if it is NO_ATTACHMENT kind of record
		status.setLastProcessedKey(issue.getKey());
	}
	
	/**
	 * Callback for the attachment content stream; deletes the attachment when its hash matches.
	 * 
	 * @param attachment attachment being checked
	 * @param attachmentStream content of the attachment
	 * @param hashToCompare blacklisted hash
	 * @return the given stream
	 */
	private InputStream compareHashAndRemoveIfMatch(Attachment attachment, InputStream attachmentStream, String hashToCompare)
	{
		try
		{	
			// The whole attachment is read into memory. Its length is the byte count added to
			// deletedBytes.
			byte[] attachmentData = IOUtils.toByteArray(attachmentStream);
			// must read the input stream into byte array to allow stream close outside of this method
			String attachmentHash = JEMHasher.generateHash(attachmentData);
			
			// only perform deletion when the hash matches
			if(attachmentHash.equals(hashToCompare))
			{
				// Deletes the attachment and bumps the shared counters, not the status passed to
				// checkAndRemove.
				LOG.debug("Purging ["+attachment.getFilename()+"] from " + attachment.getIssue().getKey());
				fAttachmentManager.deleteAttachment(attachment);
				// stamp the attachments deleted
				gCurrentStatus.setAttachmentsDeleted(gCurrentStatus.getAttachmentsDeleted() + 1);
				gCurrentStatus.setDeletedBytes(gCurrentStatus.getDeletedBytes() + attachmentData.length);
			}
		}
		catch(Exception e)
		{
			// A failure on one attachment is recorded and the scan goes on with the next one. A
			// later failure's message replaces an earlier one.
			gCurrentStatus.setException(e.getMessage());
		}
		
		// The stream is handed back to the streaming callback already fully read.
		return attachmentStream;
	}
	
    /**
     * Import content of the blacklist
     * 
     * @param hsr
     * @param atlToken
     * @return redirect to the blacklisting page
     * @throws FileUploadException
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    @RequiresXsrfCheck
    public Response importBlacklist(@Context HttpServletRequest hsr,
			final @QueryParam("atl_token") String atlToken) throws FileUploadException
    {
		// Only system or Jira admins may import.
		if(!isSystemOrJiraAdmin())
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		
        ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
        HttpSession session = hsr.getSession();
        
		if (session == null)
		{
			throw new org.apache.commons.fileupload.FileUploadException("HTTP session was found to be null");
		}

        if ( ! ServletFileUpload.isMultipartContent(hsr))
        {
            throw new org.apache.commons.fileupload.FileUploadException("Request does not contain multipart content");
        }
        
        // Every part of the multipart request is handed to the import helper as is.
        List<FileItem> fileItems = fileUpload.parseRequest(hsr);
        
        if(fileItems != null)
        {
            try
            {
                List<BlacklistBean> importResults = fImpExpHelper.importBlacklisting(fileItems);
                LOG.debug("Imported "+importResults.size()+" blacklist items");
            }
            finally
            {
                fileItems.forEach(FileItem::delete);
            }
        }
        
        // build the result back to the caller
    	URI uri = null;
		try
		{
			// After the import the browser is sent back to the blacklisting admin page under the
			// absolute base URL.
			uri = new URI( ( fApplicationProperties.getBaseUrl(UrlMode.ABSOLUTE) +"/secure/admin/jemh/JEMHBlacklisting.jspa" ));
		}
		catch (URISyntaxException e)
		{
			LOG.error("Unable to redirect with URI", e);
		}
		
		return Response.temporaryRedirect(uri).build();
    }
    
    /**
     * Creation of blacklisting entity bound to subject of the emails
     * 
     * @param projectKey
     * @param subjectRegexp
     * @param atl_token
     * @return
     */
    @POST
    @Path("/createBySubject")
	@RequiresXsrfCheck
    public Response createBlacklistingBySubject(@FormParam("projectKey") String projectKey,
    		@FormParam("subjectRegexp") String subjectRegexp,
    		@FormParam("atl_token") String atl_token)
    {
		// The default is 200. A failed create also answers 200, with an ErrorResponseBean holding
		// the 204 code and message, so clients must inspect the body.
		Response response = Response.ok().build();
		// An unknown or absent key gives a null project, and that null is passed on to the manager
		// unchanged.
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		
		if( ! isSystemOrJiraAdmin())
			response = Response.noContent().status(Status.UNAUTHORIZED).build();
		else
		{
			String message = "";
			BlacklistSubjectBean blacklistSubjectBean = fItBlacklistingManager.createBlacklistSubject(subjectRegexp, project);
			
			if(blacklistSubjectBean == null)
			{
	            message = "Could not create a blocklist by email subject in database.";
	            LOG.error(message);
	            
	            // update response to carry the error message
	        	ErrorResponseBean errorResponseBean = new ErrorResponseBean(Status.NO_CONTENT.getStatusCode(), message, null); 
	            response = Response.ok().entity(errorResponseBean).build();
			}
		}
		
		return response;
    }

    /**
     * Creation of blacklisting entity bound to URL bearing images
     * 
     * @param projectKey
     * @param urlRegexp
     * @param atl_token
     * @return
     */
    @POST
    @Path("/createByUrl")
	@RequiresXsrfCheck
    public Response createBlacklistingByUrl(@FormParam("projectKey") String projectKey,
    		@FormParam("urlRegexp") String urlRegexp,
    		@FormParam("atl_token") String atl_token)
    {
		Response response = Response.ok().build();
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		
		if( ! isSystemOrJiraAdmin())
			response = Response.noContent().status(Status.UNAUTHORIZED).build();
		else
		{
			String message = "";
			BlacklistUrlBean blacklistUrlBean = fItBlacklistingManager.createBlacklistURL(urlRegexp, project);
			
			if(blacklistUrlBean == null)
			{
	            message = "Could not create a blocklist by url in database.";
	            LOG.error(message);
	            
	            // update response to carry the error message
	        	ErrorResponseBean errorResponseBean = new ErrorResponseBean(Status.NO_CONTENT.getStatusCode(), message, null); 
	            response = Response.ok().entity(errorResponseBean).build();
			}
		}
		
		return response;
    }
    
    /**
     * Creation of blacklisting entity bound to content size and type
     * 
     * @param projectKey
     * @param ignoreBelowSize
     * @param contentType
     * @param atl_token
     * @return
     */
    @POST
    @Path("/createBySizeAndMimeType")
	@RequiresXsrfCheck
    public Response createBlacklistingBySizeAndMimeType(@FormParam("projectKey") String projectKey,
    		@FormParam("jemhIgnoreBelowSize") String ignoreBelowSize,
    		@FormParam("jemhContentType") String contentType,
    		@FormParam("atl_token") String atl_token)
    {
		Response response = Response.ok().build();
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		
		if( ! isSystemOrJiraAdmin())
			response = Response.noContent().status(Status.UNAUTHORIZED).build();
		else
		{
			// default size when the form does not provide any data here
			String message = "";
			// An empty or missing size falls back to ATTACHMENT_MINIMUM_SIZE (1024). Any other
			// text goes through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException, which this method does not catch.
			int minimumSize = StringUtils.isEmpty(ignoreBelowSize) ? ATTACHMENT_MINIMUM_SIZE : Integer.parseInt(ignoreBelowSize);
			BlacklistSizeBean blacklistSizeBean = fItBlacklistingManager.createBlacklistSize(minimumSize, contentType, project);
			
			if(blacklistSizeBean == null)
			{
	            message = "Could not create a blocklist by size and mime type in database.";
	            LOG.error(message);
	            
	            // update response to carry the error message
	        	ErrorResponseBean errorResponseBean = new ErrorResponseBean(Status.NO_CONTENT.getStatusCode(), message, null); 
	            response = Response.ok().entity(errorResponseBean).build();
			}
		}
		
		return response;
    }
    
    /**
     * Creation of blacklisting with fingerprint provided by attachment binary
     * 
     * @param req
     * @param projectKey
     * @param description
     * @param atl_token
     * @return
     */
	@POST
	@Path("/createByAttachment")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response createBlacklistingAttachment(@Context HttpServletRequest req,
			@QueryParam("projectKey") String projectKey,
			@QueryParam("blacklistDescription") String description,
			@QueryParam("atl_token") String atl_token)
	{
		// Same reply convention as the other create endpoints: 200, with an ErrorResponseBean in
		// the body when the manager returns null.
		Response response = Response.ok().build();
		Project project = fProjectManager.getProjectObjByKey(projectKey);
		
		if( ! isSystemOrJiraAdmin())
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		
		String message = "";
		
		try
		{
			DiskFileItem diskFileItem = getFile(req);
		
			if(diskFileItem != null)
			{
				// Passes the uploaded content, the client-side file name and the declared content
				// type, together with the query parameters.
				BlacklistFingerprintBean blacklistFingerprintBean;
				try (InputStream uploadStream = diskFileItem.getInputStream())
				{
					blacklistFingerprintBean = fItBlacklistingManager.createBlacklistFingerprint(uploadStream, diskFileItem.getName(),
							diskFileItem.getContentType(),
							description, project);
				}
				finally
				{
					diskFileItem.delete();
				}
				if(blacklistFingerprintBean == null)
				{
		            message = "Could not create a blocklist by fingerprint in database.";
		            LOG.error(message);
		            
		            // update response to carry the error message
		        	ErrorResponseBean errorResponseBean = new ErrorResponseBean(Status.NO_CONTENT.getStatusCode(), message, null); 
		            response = Response.ok().entity(errorResponseBean).build();
				}
			}
			else
			{
	            message = "Provided file for attachment upload was null";
	            // A request with no usable file part gets 400 with a plain-text message.
	            response = Response.status(Status.BAD_REQUEST).entity(message).build();
	            LOG.error(message);
			}
		}
		catch (FileUploadException | IOException ex)
		{
			message = "Cannot write uploaded file to disk: " + ex.getLocalizedMessage();
            LOG.error(message, ex);
			// Upload parsing or read failures are treated as a bad request (400).
			response = Response.status(Status.BAD_REQUEST).entity(message).build();
        }
        catch(NoSuchAlgorithmException ex)
        {
            message = "Algorithm is requested but is not available in the environment. : " + ex.getLocalizedMessage();
            LOG.error(message, ex);
        	// A missing hash algorithm is a server-side fault and answers 500.
        	response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(message).build();
        }
		
		return response;
	}
	
	/**
	 * Validate URL image
	 * 
	 * @param urlRegexp
	 * @param atl_token
	 * @return if image URL should be enabled or disabled in the UI ({@link EnablementBean}).
	 */
	@GET
	@RequiresXsrfCheck
    @Path("/validate/imageUrl")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.TEXT_PLAIN, MediaType.APPLICATION_FORM_URLENCODED})
    public Response validateImageUrl(@QueryParam("imgUrl") String urlRegexp,
		   						    @QueryParam("atl_token") final String atl_token)
	{
		Response result;
		
		if( ! isSystemOrJiraAdmin())
			result = Response.noContent().status(Status.UNAUTHORIZED).build();
		else
		{
			// Enabled only for a non-empty value that is either a valid URL or a valid regular
			// expression.
			boolean isValid = StringUtils.isNotEmpty(urlRegexp) && (fProfileService.isValidURL(urlRegexp) || fProfileService.isValidRegExp(urlRegexp));
			result = Response.ok().entity(new EnablementBean(isValid)).build();
		}
		
		return result;
	}

	// Only the first multipart part is considered. If that part is a form field, the result is
	// null even when a later part is a file.
	private DiskFileItem getFile(HttpServletRequest request) throws FileUploadException
	{
		DiskFileItem diskFileItem = null;
		
		if(ServletFileUpload.isMultipartContent(request))
        {
            ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
            HttpSession session = request.getSession();

            if (session == null)
            {
                throw new org.apache.commons.fileupload.FileUploadException("HTTP session was found to be null");
            }
            List<FileItem> fileItems = fileUpload.parseRequest(request);
            
            if ((!CollectionUtils.isEmpty(fileItems)))
            {
            	FileItem fileItem = fileItems.get(0);
            	
            	if((fileItem != null && !fileItem.isFormField()))
            	{
            		diskFileItem = (DiskFileItem) fileItem;
            	}
            }
        }
		else
		{
            // Non-multipart requests give null here, and the caller answers 400.
            LOG.error("Provided file for attachment upload was null ");
		}
		
		return diskFileItem;
	}
}
