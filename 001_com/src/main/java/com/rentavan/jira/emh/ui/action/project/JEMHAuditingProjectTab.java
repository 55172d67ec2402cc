/*
 * Serves a Jira project tab for email audit events: listing, editing, searching, deleting and
 * downloading them. Every action method first requires the logged-in user to pass isProjectAdmin
 * and throws SecurityException otherwise. The request setters fill fAuditEventId and fGetOriginal,
 * which getAuditEvent and doDownloadMail then read. getAuditEvent also rejects events whose
 * project key differs from the current project. Download writes bytes straight into the HTTP
 * response and returns null so no view is rendered, while errors return SUCCESS with a "download"
 * error added.
 */
package com.rentavan.jira.emh.ui.action.project;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
@SupportedMethods(RequestMethod.GET)
public class JEMHAuditingProjectTab extends AbstractJEMHProjectTabAction {
	private static final Logger LOG = Logger.getLogger(JEMHAuditingProjectTab.class);
	/**
	 * View name returned by doShowEdit instead of SUCCESS.
	 */
	private static final String EDIT = "edit";

	/**
	 * Redirect target after a delete, completed with the project key, e.g.
	 * "...JEMHAuditingProjectTab.jspa?projectKey=ABC".
	 */
	private static final String ACTION_PATH = "/secure/jemh/project/JEMHAuditingProjectTab.jspa";
	
    /**
     * Transient so that the injected services are left out when this serializable action is
     * serialized.
     */
    private transient IJEMHActiveObjectService fAos;
    private transient JEMHDataService fDataService;
    private transient JiraAuthenticationContext fJac;
    
    // Parameters
    private int fAuditEventId;
    /**
     * Stays false unless setGetOriginal receives "on".
     */
    private boolean fGetOriginal;
	
    public JEMHAuditingProjectTab(
    	@ComponentImport ProjectRoleManager roleManager,
    	IJEMHActiveObjectService ao, 
    	@ComponentImport GlobalPermissionManager globalPermissionManager, 
    	JEMHDataService dataService, 
    	JiraDataAccessor jiraDataAccessor,
		JiraStaticAccessor jsa,
    	@ComponentImport PluginLicenseManager plm,
    	IJEMHVelocityManager velocityManager) {
    	super(roleManager, ao, globalPermissionManager, dataService, jiraDataAccessor, jsa, plm, velocityManager);
    	
    	fAos = ao;
    	// Only doViewDetail uses this field, while the other actions go through the inherited
    	// getJac().
    	fJac = ComponentAccessor.getJiraAuthenticationContext();
    	fDataService = dataService;
    	
    	// Marks "auditing" as the selected tab for the shared project tab pages.
    	setCurrentTab("auditing");
    }

	@SupportedMethods(RequestMethod.GET)
	public String doDefault() throws Exception {
		LOG.info("view");

		ApplicationUser authUser = getJac().getLoggedInUser();
		if (! isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}
		return SUCCESS;
	}

	@SupportedMethods(RequestMethod.GET)
	public String doShowEdit() throws Exception {
		LOG.info("showEdit");
		
		ApplicationUser authUser = getJac().getLoggedInUser();
		if (! isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}
		return EDIT;
	}
	
	@SupportedMethods(RequestMethod.GET)
	public String doPopupSearch() throws Exception {
		ApplicationUser authUser = getJac().getLoggedInUser();
		if (! isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}
		return "popup";
	}
	
	
	/**
	 * Changes data, so an XSRF token check guards it even though it is served by GET.
	 */
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doDelete() throws Exception {
		ApplicationUser authUser = getJac().getLoggedInUser();
		if (! isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}

		// Delete audit event data
		JEMHAuditEventEntity event = getAuditEvent();
		// getAuditEvent has already thrown if the event belongs to another project.
		fAos.delete(event);
		
		// Return to the project auditing tab
		getRedirect(ACTION_PATH + "?projectKey=" + getProject().getKey());
		
		return null;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doDownloadMail() {
		ApplicationUser authUser = getJac().getLoggedInUser();
		if (! isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}

		// Null when no event exists for the id; an event from another project throws instead.
		JEMHAuditEventEntity e  = getAuditEvent();
		if (e == null) {
			addError("download", "Unable to download.  The associated email seems to be missing for the event.");
			return SUCCESS;
		}
		
		try {
			byte[] data = null;
			
			// The original file is read only when it was requested and exists on disk, otherwise
			// data stays null and the sanitized content is used.
			if (fGetOriginal && hasOriginalAuditFile(e)) {
				File f = fDataService.getAuditFile(e);
				// String.replace changes every ".txt" in the path, e.g. "/audit/42.txt" becomes
				// "/audit/42_orig.txt".
				String renamedFilePath = f.getAbsolutePath().replace(".txt", "_orig.txt");
				try (FileInputStream in = new FileInputStream(renamedFilePath)) {
					data = IOUtils.toByteArray(in);
				}
			}
			
			// If we couldn't retrieve the original content, then look for sanitized content.
			if (data == null) {
				data = fDataService.getAuditMailContent(e);				
			}
			
			HttpServletResponse response = getHttpResponse();
			
			// The name follows the request flag and not the source actually read, e.g. id 42 with
			// the flag set gives "jemh-42_orig.txt" even after a fallback.
			response.setHeader("Content-Disposition", "Attachment;filename=jemh-" + fAuditEventId + (fGetOriginal ? "_orig" : "") + ".txt");
			response.setContentType("text/plain");			
			// The length is the exact byte count, matching the single write below.
			response.setContentLength(data.length);
			
			OutputStream os = response.getOutputStream();
			os.write(data);
			os.flush();
			// The response body is already written, so no view result is returned.
			return null;
			
		} catch (IOException ioe) {
			// Covers read failures of either source as well as failures writing the response
			// stream.
			addError("download", "Unable to download.  The associated email for this event can't be loaded: " + ioe.getLocalizedMessage());
			return SUCCESS;
		}
	}

	
	@SupportedMethods(RequestMethod.GET)
	public String doViewDetail() throws Exception {
		ApplicationUser authUser = fJac.getLoggedInUser();
		if (! isProjectAdmin(authUser)) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}
		return SUCCESS;
	}
	
	
	/**
	 * The event of the id, where it is one of this project's (the tab lists only those).
	 */
	private JEMHAuditEventEntity getAuditEvent() {
		JEMHAuditEventEntity e = fAos.getAuditEventById(fAuditEventId);
		// Keeps project admins from reaching events of projects other than the one in this tab.
		if (e != null && ! getProject().getKey().equals(e.getProject())) {
			throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
		}
		return e;
	}
	
	private boolean hasOriginalAuditFile(JEMHAuditEventEntity e) {
		boolean hasOrig = false;
		File f = fDataService.getAuditFile(e);
		// Uses the same "_orig.txt" path derivation as doDownloadMail, so both look at the same
		// file.
		File orig_file = new File(f.getAbsolutePath().replace(".txt", "_orig.txt"));
		if (orig_file.exists()) hasOrig = true;
		return hasOrig;
	}
	
	public void setGetOriginal(String value) {
		// Only "on", in any case, gives true, and any other value gives false.
		fGetOriginal = value.equalsIgnoreCase("on") ? true : false;
	}
	
	public void setId(String id) {
		// A non-numeric id throws NumberFormatException.
		fAuditEventId = Integer.parseInt(id);
	}
	
	/**
	 * All processing statuses in enum declaration order, offered as search filter choices.
	 */
	public IJEMHFPAuditEventEntiyDef.ProcessingStatus[] getSearchStatusOptions() {
		return IJEMHFPAuditEventEntiyDef.ProcessingStatus.values();
	}
	
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome[] getSearchOutcomeOptions() {
		return IJEMHFPAuditEventEntiyDef.ProcessingOutcome.values();
	}

}
