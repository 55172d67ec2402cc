/*
 * Serves the admin page that lists profiles and drives every change to them: upload and import of
 * profile or group XML, edit and update, delete, copy, and download of one profile, one group, or
 * all profiles as a zip. Form values reach the action through its setters into instance fields,
 * and each do-method then reads those fields, so a request's setter calls must come before the
 * do-method that uses them. Group membership is read through ProfileGroupHelper, whose map ties
 * each group default entity to its member entities; update demotes other defaults so one default
 * remains per group key, and copy gives a copied group a fresh key. Stored changes go through the
 * active object service or the importer, and update and delete can send XML snapshots to the
 * auditing service.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;
import com.rentavan.jira.emh.api.export.beans.ProfileImportFixBean;
import com.rentavan.jira.emh.engine.ProfileGroupHelper;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JEMHUIUtils;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIProfileBean;
import com.rentavan.jira.emh.ui.ao.export.JiraUpdater;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileHydrationManager;
import com.rentavan.jira.emh.ui.ao.export.ProfileImporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileVersionMismatchException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * GET and POST are the only methods the class accepts; most do-methods narrow this to one of them
 * with their own annotation. Web sudo is required before any action here runs.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHProfiles extends JEMHTab {
	private static final Logger LOG = Logger.getLogger(JEMHProfiles.class);
	private static final long serialVersionUID = -8281967001938161130L;
	
	// Services are transient because the action carries a serialVersionUID and so is serializable;
	// the non-transient fields are the form values.
	private final transient ProfileService fProfileService;
	private final transient IJEMHActiveObjectService fActiveObjectService;
	private final transient JiraStaticAccessor fAccessor;
	private final transient JEMHModuleFactory fModuleFactory;
	private final transient JiraAuthenticationContext fJac;
	private final transient IJEMHVelocityManager fVelocityManager;
	private final transient PluginLicenseManager fPlm;
	private final transient JiraDataAccessor fJiraDataAccessor;
	private final transient JEMHDataService fDataService;
	private final transient ProfileExporter fProfileExporter;
	private final transient ProfileAuditingService fProfileAuditingService;
	private final transient IJEMHCacheManager fJemhCacheManager;
	private final transient IJEMHAdviceManager fAdviceManager;

	// Filled only by initProfileList; it stays null on requests that render without calling it.
	private transient List<UIProfileBean> fProfiles;
	// The profile loaded for the current request, set by edit, update, export, upload and copy;
	// the created and updated getters return null while it is unset.
	private transient JEMHProfileEntity fProfileObject = null;
	// Written only by getGroupMap and getDefaultProfileForProfile; getDefaultProfiles and
	// getSingleProfiles read it without a null check, so one of those two must run earlier in the
	// same request.
	private transient ProfileGroupHelper.ProfileEntityGroupData fProfileEntityGroupDataResult;
	private String fName;
	private String fDescription;
	private Integer fReadiness = null;
	private String fComment;
	private Integer fRevision = null;
	// Comes from setId, from an "id" request parameter in edit and delete, or from the last
	// profile restored or copied.
	private Integer fProfileId = null;
	private boolean fIsEditAction;
	private boolean fIsImportAction;
	private boolean fImportOK = false;
	// These four flags come from the import form checkboxes; each selects a JiraUpdater step in
	// fixupJiraForProfile and is also passed to ProfileImportFixBean for the restore.
	private boolean fCreateMissingProjects;
	private boolean fCreateMissingCustomFields;
	private boolean fFixUserRoles;
	private boolean fFixIssueTypes;
	private boolean fApiEnabled = false;
	private boolean fGroupOutcomeControl;
	private String fGroupKey = null;
	private boolean fGroupDefault = false;
	// Outcome names ticked on the form; joined with commas when saved.
	private String[] fProcessOutcomesToIgnore;
	private String fGroupOrder;
	// Messages gathered by JiraUpdater during upload; null unless at least one was produced.
	private transient Set<String> fImportInfo;
	
	// Error key shared by every export path.
	private String exportError = "exportError";
	// Target of the redirects after update, delete and copy.
	private String jemhProfilesRedirect = "/secure/admin/jemh/JEMHProfiles.jspa";

	// The ProfileExporter built here is kept for exportForDiff snapshots in update and delete;
	// upload builds its own exporter and importer per file. fAccessor is read back from the
	// superclass after the super call rather than taken from the parameter.
	public JEMHProfiles(JEMHModuleFactory factory
			, JiraStaticAccessor accessor
			, JEMHDataService dataService
			, IJEMHActiveObjectService aos
			, JiraDataAccessor jiraDataAccessor
			, @ComponentImport PluginLicenseManager plm
			, @ComponentImport JiraAuthenticationContext jac
			, IJEMHCacheManager cacheManager
			, ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension
			, ProfileAuditingService profileAuditingService
			, ProfileService ps
			, IJEMHVelocityManager velocityManager
			, IJEMHAdviceManager adviceManager) {

		super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
		fModuleFactory = factory;
		fActiveObjectService = aos;
		fAccessor = getAccessor();
		fJac = jac;
		fJemhCacheManager = cacheManager;
		fPlm = plm;
		fJiraDataAccessor = jiraDataAccessor;
		fDataService = dataService;
		fProfileAuditingService = profileAuditingService;
		fProfileExporter = new ProfileExporter(aos, accessor, plm, jiraDataAccessor, dataService, velocityManager, adviceManager);
		fProfileService = ps;
		fVelocityManager = velocityManager;
		fAdviceManager = adviceManager;
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see com.rentavan.jira.emh.ui.action.JEMHTab#getTabClassAddition(java.lang.String)
     */
    @Override
    public String getTabClassAddition(String tabName) {
        // Only the "profiles" tab gets the selected navigation class; every other tab name gets an
        // empty string.
        return tabName.equals("profiles") ? "aui-nav-selected" : "";
    }    
    
	@Override
	@SupportedMethods(RequestMethod.GET)
	public String doExecute() {
		// A plain GET on the action and the default command both render the list.
		return doDefault();
	}

	@Override
	@SupportedMethods(RequestMethod.GET)
	public String doDefault() {
		// The list must be built before returning "success" so getProfiles has data for the view.
		initProfileList();
		return "success";
	}


	// Imports every uploaded file in turn. Each non-empty file is stripped of null characters,
	// parsed as a group when its text contains "ProfileGroup" and as a single profile otherwise;
	// each profile has Jira adjusted by fixupJiraForProfile and is then restored. After the loop
	// fProfileObject and fProfileId hold the last profile restored, so with two files the second
	// wins. Any exception stops the remaining files and is reported as errors.
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doUploadProfileXML() {
		if (testForRedirect()) {
			return null; /* early return this this not enabled and have redirected */
		}
		
		if (isSupportEnabled()) {
			try {
				 MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
                 // Nothing happens, and no error is added, when there is no multipart wrapper or
                 // it lists no file.
                 if( mprw != null && mprw.getFileNames().hasMoreElements() ) {
                         // Insertion-ordered and duplicate-free, so a message repeated for several
                         // profiles shows once, in first-seen order.
                         Set<String> messageCollector = new LinkedHashSet<String>();
                         Enumeration<String> fileNames = mprw.getFileNames();
                         if( fileNames.hasMoreElements() ) {
                                 while (fileNames.hasMoreElements()) {
                                         String fileName = fileNames.nextElement();
                                         // A name without a file object is skipped silently.
                                         File file = mprw.getFile(fileName);
                                         if( file != null ) {
                                                 LOG.debug("File is currently: "+file.getAbsolutePath()+" : underlyingFileName="+fileName);
                                                
                                                 // Read as UTF-8, the same charset the single export
                                                 // writes.
                                                 String asXml = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                                                 // An empty file adds the "upload" error, but the
                                                 // loop goes on with the next file.
                                                 if (asXml != null && asXml.length() != 0) {
                                                         ProfileExporter exporter = new ProfileExporter(fActiveObjectService, fAccessor, fPlm, fJiraDataAccessor, fDataService, fVelocityManager, fAdviceManager);
                                                         ProfileImporter importer = new ProfileImporter(fModuleFactory, fActiveObjectService, fAccessor, fJac, fJemhCacheManager);
                                                        
                                                         // strip null chars from the uploaded XML
                                                         String nonNullXml = asXml.replaceAll("\0","");                                                
                                                         // The choice rests on a substring test over the
                                                         // whole text, not on the root element.
                                                         if (!nonNullXml.contains("ProfileGroup")) {
                                                                 // A null bean means nothing is imported for this
                                                                 // file and no error is added.
                                                                 ProfileBean profileBean = exporter.buildProfileBean(nonNullXml);
                                                                 if (profileBean != null) {
                                                                         // Jira is adjusted before the restore, using the
                                                                         // form's options and the bean's own configuration.
                                                                         fixupJiraForProfile(profileBean, messageCollector);
                                                                         ProfileImportFixBean fixBean = new ProfileImportFixBean(fCreateMissingProjects, fCreateMissingCustomFields, fFixUserRoles, fFixIssueTypes);
                                                                         fProfileObject = importer.restoreSingleProfile(profileBean, fixBean, new SysOutProgressMonitor());
                                                                         fProfileId = fProfileObject.getID();
                                                                 }
                                                         } else {
                                                        	 // Profiles are restored one by one in the group's
                                                        	 // order, each with its own fix bean built from the
                                                        	 // same flags.
                                                        	 ProfileGroupBean profileGroup = exporter.buildProfileGroup(nonNullXml);
                                                             for (ProfileBean profileBean : profileGroup.getProfiles()) {
                                                            	 fixupJiraForProfile(profileBean, messageCollector);
                                                            	 ProfileImportFixBean fixBean = new ProfileImportFixBean(fCreateMissingProjects, fCreateMissingCustomFields, fFixUserRoles, fFixIssueTypes);
                                                            	 fProfileObject = importer.restoreSingleProfile(profileBean, fixBean, new SysOutProgressMonitor());
                                                            	 // For a restored group default, the group map is
                                                            	 // rebuilt from storage and fixupJiraForProfile runs
                                                            	 // once more per member listed under that default,
                                                            	 // each time with the default's bean.
                                                            	 if (fProfileObject.isGroupDefault()) {
                                                            		 ProfileGroupHelper pgh = new ProfileGroupHelper(fActiveObjectService);
                                                             		ProfileGroupHelper.ProfileEntityGroupData groupProfileMap = pgh.getGroupedProfileMap();
                                                             		Map<JEMHProfileEntity, List<JEMHProfileEntity>> groupMap = groupProfileMap.getGroupEntitiesMap();
                                                             		if (groupMap != null)
                                                             		{
                                                             			List<JEMHProfileEntity> members = groupMap.get(fProfileObject);
                                                             			for (JEMHProfileEntity aMember : members) {
                                                             				LOG.info("fixupJiraForProfile for Entity: "+ aMember.getName());
                                                             				fixupJiraForProfile(profileBean, messageCollector);
                                                             			}
                                                             		}
                                                            	 }
                                                            	 // Overwritten on each pass, leaving the last profile
                                                            	 // of the group.
                                                            	 fProfileId = fProfileObject.getID();
                                                             }
                                                         }
                                                 }
                                                 else {
                                                         // TODO i18n for message
                                                         addError("upload", "The upload was empty, unable to import.");
                                                 }
                                         }
                                 }
                         }
                         // Leaves fImportInfo null when JiraUpdater reported nothing.
                         if (!messageCollector.isEmpty()) {
                                 setImportInfo(messageCollector);
                         }
                 }
			}
			catch (Exception e) {
				// TODO i18n for message
				String msg = "Failed to upload the Profile, something went wrong: " + e.getLocalizedMessage();
				LOG.error(msg, e);
				addError("uploadFail", msg);
				// The exception snippet goes in as a separate error, and the cause's message as a
				// third error when there is a cause.
				addError("uploadFailException", EMHStringUtils.getExceptionSnippet(e));
				if (e.getCause() != null) {
					addError("uploadFailCause", "Caused by: " + e.getCause().getLocalizedMessage());
				}
				
				fIsImportAction = true; /* we need the upload area to remain, so tell the view to render the import */
			}
		}
		// Success and failure both return "success"; the errors added above are what tell them
		// apart in the view.
		return "success"; /* return to import area of page */
	}

	public Set<String> getImportInfo() {
		return fImportInfo;
	}

	public void setImportInfo(Set<String> messageCollector) {
		this.fImportInfo = messageCollector;
	}

	// fixPriority always runs; the other steps run only when their form flag is set. The role fix
	// uses the user whose key is stored as the profile's privileged user, or null when the profile
	// configuration has none.
	private void fixupJiraForProfile(ProfileBean profileBean,
			Set<String> messageCollector) {
		JiraUpdater updater = new JiraUpdater(profileBean, messageCollector);
		updater.fixPriority();
		if (fCreateMissingProjects) {
			updater.createProjectsAsNeeded(false);
		}
		if (fCreateMissingCustomFields) {
			updater.createCustomFieldsAsNeeded();
		}
		if (fFixUserRoles) {
			ApplicationUser loggedInUser = null;
			if (profileBean.getConfiguration().getPrivilegedUserBean() != null) {
				final String privUserKey = profileBean.getConfiguration().getPrivilegedUserBean().getKey();
				loggedInUser = getUserManager().getUserByKey(privUserKey); 
			}
			
			updater.fixUserRoles(loggedInUser);
		}
		if (fFixIssueTypes) {
			updater.createIssueTypesAsNeeded();
		}
	}

	// A ticked HTML checkbox without a value attribute submits "on"; an unticked one submits
	// nothing, so the flag keeps its false default.
	public void setCreateMissingProjects(String create) {
		fCreateMissingProjects = "on".equals(create);
	}
	
	public void setCreateMissingCustomFields(String create) {
		fCreateMissingCustomFields = "on".equals(create);
	}
	
	public void setFixUserRoles(String adopt) {
		fFixUserRoles= "on".equals(adopt);
	}
	
	public void setFixIssueTypes(String fix) {
		fFixIssueTypes = "on".equals(fix);
	}
	
	// parseBoolean gives true only for "true" in any case; anything else, null included, gives
	// false.
	public void setImportOK(String ok) {
		fImportOK = Boolean.parseBoolean(ok);
	}

	public boolean isImportOK() {
		return fImportOK;
	}

	// Only switches the view into the import area; nothing is read or stored.
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doImport() {
		if (testForRedirect()) {
			return null; /* early return this this not enabled and have redirected */
		}
		
		if (isSupportEnabled()) {
			fIsImportAction = true;
		}
		return "success";
	}
	
	public boolean isImportAction() {
		return fIsImportAction;
	}

	// The "id" parameter, when present, replaces any id bound earlier, and a non-numeric value
	// throws NumberFormatException. Without any id the form opens empty with fIsEditAction still
	// set.
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doEdit() {
		if (testForRedirect()) {
			return null; /* early return this this not enabled and have redirected */
		}
		
		if (isSupportEnabled()) {
			final HttpServletRequest req = getRequest();
			final String id = req.getParameter("id");
			if (id != null) {
				fProfileId = new Integer(id);
			}
	
			if (fProfileId != null) {
				fProfileObject = fActiveObjectService.getProfileById(fProfileId);
				fName = fProfileObject.getName();
				fDescription = fProfileObject.getDescription();
			}
	
			fIsEditAction = true;
		}

		return "success";
	}

	// Streams the profile chosen by fProfileId as an XML attachment. It returns null once the body
	// is written, so no view follows; on a null XML or a JAXBException it adds an export error and
	// returns "success" to re-render the page.
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doExport() {
		fProfileObject = fActiveObjectService.getProfileById(fProfileId);
		ProfileHydrationManager pm = new ProfileHydrationManager(fModuleFactory, fActiveObjectService, fAccessor, fJac, fPlm, fJiraDataAccessor, fDataService, fVelocityManager, fAdviceManager, fJemhCacheManager);
		String ret;

		try {
			final String xmlData = pm.exportProfileAsXml(fProfileObject);
			if (xmlData != null) {
				// The content length must be the byte count, not the character count. The bytes
				// are UTF-8, as the upload reads them.
				final byte[] data = xmlData.getBytes(StandardCharsets.UTF_8);
				final HttpServletResponse response = getResponse();
				// TODO Externalise string name convention for generated export names
				final String readiness = getReadinessName(fProfileObject.getReadiness());
				// Replace spaces and circumvent some OSes think there are directories....
				final String filename = "jemh-profile-" + fProfileObject.getName().replace(' ', '_') + "-" + readiness + "-" + "rev" + fProfileObject.getRevision() + ".xml";
				response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				response.setContentType("application/octet-stream");
				response.setContentLength(data.length);
				response.setStatus(HttpServletResponse.SC_OK);
	
				ret = getResponse(data, response);
			}
			else {
				addError(exportError, "Unable to generate Profile export XML, please check the logs and raise an issue");
				ret = "success";				
			}
		} 
		catch (JAXBException e) {
			LOG.error("Can't export Profile due to JAXBException: " + e.getLocalizedMessage(), e);
			addError(exportError, e.getLocalizedMessage());
			ret = "success";
		}

		return ret;
	}

	// Writes the bytes and closes the response stream. Returns null on success so nothing is
	// rendered after the download; an IOException becomes an export error and "success". This
	// overloads the inherited no-argument getResponse.
	private String getResponse(byte[] data, final HttpServletResponse response) {
		String ret = null;
		try {
			OutputStream os;
			os = response.getOutputStream();
			os.write(data);
			os.flush();
			os.close();
		}
		catch (IOException e) {
			LOG.error("Can't export Profile due to IOException: " + e.getLocalizedMessage(), e);
			addError(exportError, "A problem occurred during Profile XML export (" + e.getLocalizedMessage() + ") , please check the logs and raise an issue");
			ret = "success";
		}
		return ret;
	}

	// Same flow as doExport, but the XML covers the whole group around fProfileObject and the file
	// name is built from its group key.
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doExportGroup() {
		fProfileObject = fActiveObjectService.getProfileById(fProfileId);
		ProfileHydrationManager pm = new ProfileHydrationManager(fModuleFactory, fActiveObjectService, fAccessor, fJac, fPlm, fJiraDataAccessor, fDataService, fVelocityManager, fAdviceManager, fJemhCacheManager);
		String ret;

		try {
			final String xmlData = pm.exportProfileGroupAsXml(fProfileObject);
			if (xmlData != null) {
				final byte[] data = xmlData.getBytes(StandardCharsets.UTF_8);
				final HttpServletResponse response = getResponse();
				// TODO Externalise string name convention for generated export names
				final String readiness = getReadinessName(fProfileObject.getReadiness());
				// Replace spaces and circumvent some OSes think there are directories....
				final String filename = "jemh-group-profile-" + fProfileObject.getGroupKey().replace(' ', '_').replace(':', '_') + "-" + readiness + "-" + "rev" + fProfileObject.getRevision() + ".xml";
				response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				response.setContentType("application/octet-stream");
				response.setContentLength(data.length);
				response.setStatus(HttpServletResponse.SC_OK);
	
				ret = getResponseTry(data, response);
			}
			else {
				addError(exportError, "Unable to generate Group Profile export XML, please check the logs and raise an issue");
				ret = "success";				
			}
		} 
		catch (JAXBException e) {
			LOG.error("Can't export ProfileGroup due to JAXBException: " + e.getLocalizedMessage(), e);
			addError(exportError, e.getLocalizedMessage());
			ret = "success";
		}

		return ret;
	}
	
	// Same as getResponse, with group wording in the log and the error.
	private String getResponseTry(byte[] data, final HttpServletResponse response) {
		String ret = null;
		try {
			OutputStream os;
			os = response.getOutputStream();
			os.write(data);
			os.flush();
			os.close();
		}
		catch (IOException e) {
			LOG.error("Can't export ProfileGroup due to IOException: " + e.getLocalizedMessage(), e);
			addError(exportError, "A problem occurred during Group Profile XML export (" + e.getLocalizedMessage() + ") , please check the logs and raise an issue");
			ret = "success";
		}
		return ret;
	}	

	// Order matters: validate, take the audit "before" snapshot, apply form values, bump the
	// revision, move or demote other group profiles, set this profile's group fields, save, then
	// take the "after" snapshot. The snapshots bracket the save so the audit diff shows exactly
	// this update.
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doUpdate() throws JAXBException {
		String ret = null;

		if (testForRedirect()) {
			return null; /* early return this this not enabled and have redirected */
		}
		
		// With no profile id nothing is changed and, having no errors, the request goes straight
		// to the redirect.
		if (fProfileId != null) {
			if (isSupportEnabled()) {
				fProfileObject = fActiveObjectService.getProfileById(fProfileId);

				// doValidate reads fProfileObject, so the profile must be loaded first.
				doValidate();

				if (!getHasErrors()) {
					ProfileAuditTracker profileAuditTracker =
							fProfileAuditingService.isProfileAuditingEnabled() ? new ProfileAuditTracker() : null;

					if (profileAuditTracker != null) {
						profileAuditTracker.setProfileId(fProfileId);
						profileAuditTracker.setProfileXmlBeforeUpdate(fProfileExporter.exportForDiff(fProfileObject));
					}

					fProfileObject.setName(fName);
					fProfileObject.setDescription(fDescription);
					
					fProfileObject.setReadiness(fReadiness);
					// Stored revisions of zero or less restart at 1, e.g. 0 gives 1 while 4 gives
					// 5; every successful update raises it.
					if (fProfileObject.getRevision() <= 0) {
						fRevision = 1;
					}
					else {
						fRevision = fProfileObject.getRevision() + 1;
					}
					fProfileObject.setRevision(fRevision);
					fProfileObject.setApiEnabled(fApiEnabled);
					
					// The map is read once here, before any group change, and both blocks below
					// use it.
					ProfileGroupHelper h = new ProfileGroupHelper(fActiveObjectService);
					ProfileGroupHelper.ProfileEntityGroupData map = h.getGroupedProfileMap();
		    		// True when the profile is made a default and its stored key is null or
		    		// differs from the submitted one, e.g. a default moved from "a" to "b"; then
		    		// every member listed under it gets key "b" and is saved.
		    		if ( (fGroupDefault) && (fProfileObject.getGroupKey() == null || ((fProfileObject.getGroupKey() !=null)  &&  (!fProfileObject.getGroupKey().equals(fGroupKey)) ) ) ) {
		    			/* 
		    		     * the Profile is the default for a new Group Key:
		    		     * 		move all existing members of its group onto the same Key
		    		     */
		    			Map<JEMHProfileEntity,List<JEMHProfileEntity>> groupMap = map.getGroupEntitiesMap();
		    			if (groupMap != null) {
		    				List<JEMHProfileEntity> groupProfileList = groupMap.get(fProfileObject);
		    				if (groupProfileList != null){
		    			    	for (final JEMHProfileEntity jemhProfileEntity : groupProfileList) {
		    			    		jemhProfileEntity.setGroupKey(fGroupKey);
		    			    		fActiveObjectService.saveJEMHConfigEntity(jemhProfileEntity, jemhProfileEntity);
		    			    	}
		    				}
		    			}
		    		}
		    		/* only 1 * profile can be default per group key */
		    		if (fGroupDefault) {
		    			// Demotes every stored default that already uses the submitted key: not
		    			// default, order Integer.MAX_VALUE, outcome control off. This profile's
		    			// own group fields are set after the loop.
		    			List<JEMHProfileEntity> defaultProfiles = map.getDefaultEntityProfiles();
		    			if (defaultProfiles != null) {
		    				for (final JEMHProfileEntity jemhProfileEntity : defaultProfiles) {
		    					if (jemhProfileEntity.getGroupKey().equals(fGroupKey))
		    					{
		    						jemhProfileEntity.setGroupDefault(false);
		    						jemhProfileEntity.setGroupOrder(Integer.MAX_VALUE);
		    						jemhProfileEntity.setGroupOutcomeControlEnabled(false);
		    						fActiveObjectService.saveJEMHConfigEntity(jemhProfileEntity, jemhProfileEntity);
		    					}			    			    		
		    				}
		    			}		    			
		    		}
		    		fProfileObject.setGroupKey(fGroupKey);
		    		fProfileObject.setGroupDefault(fGroupDefault);
		    		fProfileObject.setGroupOutcomeControlEnabled(fGroupOutcomeControl);
		    		
		    		//TODO - validation for the numbers....
		    		if (fProcessOutcomesToIgnore != null){
		    			// Ticked outcomes are stored as one comma list, e.g. REJECTED and DROPPED
		    			// give "REJECTED,DROPPED", which isProcessOutcomeSelected splits again;
		    			// with none ticked the value is cleared.
		    			fProfileObject.setProcessOutcomesToIgnore(String.join(",", fProcessOutcomesToIgnore));
		    		} else {
		    		    fProfileObject.setProcessOutcomesToIgnore(null);
		    		}
		    		// For a default this is the "0" set by doValidate; doValidate checks other
		    		// values only for a non-default profile that has a key. A null order leaves
		    		// the stored order unchanged.
		    		if (fGroupOrder != null) {
		    			fProfileObject.setGroupOrder(Integer.parseInt(fGroupOrder));
		    		}
		    							
					/* save the updated profile in AO */
					fActiveObjectService.saveJEMHConfigEntity(fProfileObject, fProfileObject);

					if (profileAuditTracker != null) {
						profileAuditTracker.setProfileXmlAfterUpdate(fProfileExporter.exportForDiff(fProfileObject));
						fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
					}

				}
			}
		}

		// Without errors the user is redirected and null returned; with errors the list is
		// reloaded and the form shown again.
		if (!getHasErrors()) {
			getRedirect(jemhProfilesRedirect);
		}
		else {
			/* refresh the list */
			initProfileList();
			ret = "success"; /* show the form */
		}

		return ret;
	}

	// Sorts the service's list with ProfileComparator and wraps each entity in a UIProfileBean,
	// replacing any earlier list.
	private void initProfileList() {
		List<JEMHProfileEntity> profileBeans = fActiveObjectService.getAllProfiles();
		profileBeans.sort(new ProfileComparator());
		fProfiles = new ArrayList<UIProfileBean>();

		Iterator<JEMHProfileEntity> iterator = profileBeans.iterator();
		while (iterator.hasNext()) {
			JEMHProfileEntity aProfileEntity =iterator.next();
			fProfiles.add(new UIProfileBean(aProfileEntity));
		}
	}

	// A new default must have a key and always gets order "0". Otherwise a supplied order must
	// parse as a base-10 int above zero: "3" passes, "0" and "-1" fail as not positive, "abc"
	// fails as not an integer, and a missing order passes. Errors are added, never thrown.
	private void doValidate() {

	    if (fGroupDefault) {
			// Must have a group key
			if (fGroupKey == null) {
				addError("groupKey", "Cannot have a an empty Group Key for a default Profile");			    		
			}		    		
			// Implicitly 0 Order for defaults
			fGroupOrder = "0";
	    } 
	    /* Entity either has no group key - thus no order, or 
	     * is being specified as a Group Key and provided an order.
	     */
	    else if ((fGroupKey != null) && (!fProfileObject.isGroupDefault())) {
		    // Reached when a key is given and the stored profile is not a default; a profile
		    // stored as a default skips these checks even when this update clears its default
		    // flag.
		    if (fGroupOrder != null)
		    {
			    try
			    {	
				    int x = Integer.parseInt(fGroupOrder, 10);
	        		if (x <= 0)
	        		{
	        			addError("groupOrder", "The value provided must be greater than zero: " + fGroupOrder + " where a group key is present (remove the group key...)");
	        		}
			    } 
			    catch (NumberFormatException nfe)
			    {
			    	addError("groupOrder", "The value provided is not a valid integer: " + fGroupOrder);
			    }			    		
		    } 
	    }

	}
	
	// Reads the "id" parameter into fProfileId, deletes through deleteProfileEntity and drops the
	// cache entry. A null result means the profile was deleted and getRedirect was called;
	// otherwise the list is rebuilt and the page re-rendered with the error.
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doDelete() throws ObjectConfigurationException, JAXBException {
		String ret = "success";
		
		if (testForRedirect()) {
			return null; /* early return this this not enabled and have redirected */
		}
		
		if (isSupportEnabled()) {
			final HttpServletRequest req = getRequest();
			String id = req.getParameter("id");
			if (id != null) {
				fProfileId = Integer.parseInt(id);
			}
			
			if (fProfileId != null) {
				ret = deleteProfileEntity(ret);
                fJemhCacheManager.deleteProfileFromCache(fProfileId);
			}

			if (ret != null) {
				initProfileList();
			}
		}

		return ret;
	}

	// Returns the incoming ret unchanged unless the deletion happens, when it returns null. A
	// profile still named by any configured service is kept and an error message added; a missing
	// profile adds a different message.
	private String deleteProfileEntity(String ret)
			throws JAXBException, ObjectConfigurationException {

		/* delete the requested profile */
		fJemhCacheManager.deleteProfileFromCache(fProfileId);
		final JEMHProfileEntity profile = fActiveObjectService.getProfileById(fProfileId);
		if (profile != null) {
			/* check no config is currently using this profile */
			final List<JiraServiceContainer> containers = getHandlersForProfile(fProfileId);

			if (containers.isEmpty()) {
				/* audit the deletion first as the info is to come from the profile entity */
				if (fProfileAuditingService.isProfileAuditingEnabled()) {
					final ProfileAuditTracker auditTracker = new ProfileAuditTracker();
					auditTracker.setProfileId(fProfileId);
					auditTracker.setProfileXmlBeforeUpdate(fProfileExporter.exportForDiff(profile));
					fProfileAuditingService.auditProfileDeletion(auditTracker);
				}

				fJemhCacheManager.deleteProfileFromCache(profile.getID());
				fActiveObjectService.delete(profile);
				ret = null; // we deleted it, remove unnecessary form screen
				getRedirect(jemhProfilesRedirect);
			}
			else {
				addErrorMessage("com.rentavan.jira.emh.ui.profileIsReferenced");
			}
		}
		else {
			addErrorMessage("com.rentavan.jira.emh.ui.deleteCalledButConfigNotFound");
		}
		return ret;
	}
	
	// Returns the configured services whose "handler.params" is exactly one key=value pair with
	// key "profileId" in any case and a value equal to profileId. "PROFILEID=7" matches 7,
	// "profileId=7=x" splits into three parts and is skipped, and "profileId=abc" throws
	// NumberFormatException. The result is sorted by service name.
	public List<JiraServiceContainer> getHandlersForProfile(final int profileId) throws ObjectConfigurationException {
		Collection<JiraServiceContainer> services = getJiraDataHelper().getJEMHConfiguredServices();

		final List<JiraServiceContainer> matchedServices = new ArrayList<JiraServiceContainer>();
		for (JiraServiceContainer aServiceContainer : services) {
			String params = aServiceContainer.getProperty("handler.params");
			if (params != null) {
				String[] data = params.split("="); /* profileId=2 gives ['profileId', '2'] */
				if (data.length == 2
						&& data[0].equalsIgnoreCase("profileId")) {
					/* this FP instance references a JEMH profile
					 * 	- check the parsed int matches the profileId
					 */
					int val = Integer.parseInt(data[1]);
					if (val == profileId) {
						matchedServices.add(aServiceContainer);
					}
				}
			}
		}

		matchedServices.sort(new Comparator<JiraServiceContainer>() {
			@Override
			public int compare(JiraServiceContainer o1, JiraServiceContainer o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		return matchedServices;
	}

	// Has no method-level restriction, so the class's GET and POST both apply. It redirects to the
	// list and returns null whether or not a copy was made; no "id" parameter means nothing is
	// copied.
	@RequiresXsrfCheck
	public String doCopy() throws JAXBException, ProfileVersionMismatchException {
		if (testForRedirect()) {
			return null; /* early return this this not enabled and have redirected */
		}
		
		if (isSupportEnabled()) {
			final HttpServletRequest req = getRequest();
			final String id = req.getParameter("id");
			Integer toCopy = null;
			if (id != null) {
				toCopy = Integer.parseInt(id);
			}
			
			if (toCopy != null) {
				copyProfileEntity(toCopy);
			}
		}
		getRedirect(jemhProfilesRedirect);
		return null;
	}

	// Copies the profile by id as the logged-in user; for a group default it also builds a new
	// group around the copy.
	private void copyProfileEntity(Integer toCopy) throws JAXBException, ProfileVersionMismatchException {
		JEMHProfileEntity defaultOrigProfile = fActiveObjectService.getProfileById(toCopy);
		fProfileObject = fActiveObjectService.getCopyOfProfileById(defaultOrigProfile, getLoggedInUser());
		
		/* If the original profile is a default for a group, the copy becomes the default of a new
		 * group key and all the sub-profiles of the original default are copied into it
		 */
		if (defaultOrigProfile.isGroupDefault()) {
			// The copied default gets a new key made by appending to the original. For example,
			// "sales" becomes "sales-copy", with a number appended when that key is already in use.
			// The copy is saved first, and then each member of the original group is copied under
			// the new key.
			String copiedGroupKey = getUnusedGroupKey(defaultOrigProfile.getGroupKey() + "-copy");
			// The original is a default on this path, so this sets true.
			fProfileObject.setGroupDefault(defaultOrigProfile.isGroupDefault());
			fProfileObject.setGroupKey(copiedGroupKey);
			
			// Update the copy
			fActiveObjectService.saveJEMHConfigEntity(fProfileObject, fProfileObject);
			
			ProfileGroupHelper pgh = new ProfileGroupHelper(fActiveObjectService);
			// The map is read after the copy is saved under its new key, so the original default
			// still maps to its own members, and each is copied under copiedGroupKey.
			ProfileGroupHelper.ProfileEntityGroupData mapData = pgh.getGroupedProfileMap();
			Map<JEMHProfileEntity, java.util.List<JEMHProfileEntity>> groupMap = mapData.getGroupEntitiesMap();
			if (groupMap != null) {
				List<JEMHProfileEntity> orgMembers = groupMap.get(defaultOrigProfile);
				if (orgMembers != null){
					for (final JEMHProfileEntity anOriginalGroupMemberEntity : orgMembers) {						
						JEMHProfileEntity aCopyEntity  = fActiveObjectService.getCopyOfProfileById(anOriginalGroupMemberEntity, getLoggedInUser());
					    aCopyEntity.setGroupKey(copiedGroupKey);
					    fActiveObjectService.saveJEMHConfigEntity(aCopyEntity, aCopyEntity);
					}
				}
			}
		}
  
		/* for custom profile names, main profile entry point for editing */
		fProfileId = fProfileObject.getID();
		// Exposes the copy's id, name and description to the view, with the edit flag cleared.
		fName = fProfileObject.getName();
		fDescription = fProfileObject.getDescription();
		fIsEditAction = false;
	}
	
	public boolean isEditAction() {
		return fIsEditAction;
	}
	
	// Collects every stored group key and appends "-2", "-3" and so on until the key is free: with
	// "sales-copy" and "sales-copy-2" taken, "sales-copy" gives "sales-copy-3". Profiles without a
	// key add null to the set, which never matches since the base key is built by concatenation.
	private String getUnusedGroupKey(String baseKey) {
		Set<String> usedKeys = new HashSet<String>();
		for (JEMHProfileEntity aProfile : fActiveObjectService.getAllProfiles()) {
			usedKeys.add(aProfile.getGroupKey());
		}
		String key = baseKey;
		for (int i = 2; usedKeys.contains(key); i++) {
			key = baseKey + "-" + i;
		}
		return key;
	}
	
	// Integer.parseInt throws NumberFormatException for a null or non-numeric id.
	public void setId(String id) {
		fProfileId = Integer.parseInt(id);
	}
	
	// Null when no id has been set.
	public String getId() {
		if (fProfileId != null) {
			return "" + fProfileId;
		}
		else {
			return null;
		}
	}
	
	public void setName(String configName) {
		this.fName = configName;
	}

	public void setDescription(String configDescription) {
		this.fDescription = configDescription;
	}

	// Trims before parsing, so " 2 " gives 2; a null value throws.
	public void setReadiness(String readiness) {
		this.fReadiness = Integer.parseInt(readiness.trim());
	}

	public List<UIProfileBean> getProfiles() {
		return fProfiles;
	}

	// Every ProductionReadiness constant, in declaration order.
	public IJEMHActiveObjectService.ProductionReadiness[] getReadinessTypes() {
		return IJEMHActiveObjectService.ProductionReadiness.values();
	}

	// Null until setReadiness has run.
	public String getReadinessName() {
		if (fReadiness != null) {
			return JEMHUIUtils.lookupReadinessName(fReadiness.intValue());
		}
		else {
			return null;
		}
	}
	
	public String getReadinessName(int id) {
		return JEMHUIUtils.lookupReadinessName(id);
	}
	
	public String getReadiness() {
		if (fReadiness != null) {
			return "" + fReadiness;
		}
		else {
			return null;
		}
	}
	
	// These audit getters read the loaded entity and give null without one; the matching setters
	// are empty, so values bound from a request are discarded.
	public Timestamp getCreated() {
		return (fProfileObject != null ? fProfileObject.getCreated() : null);
	}
	
	public void setCreated(Timestamp created) {
	}
	
	public String getCreatedBy() {
		return (fProfileObject != null ? fProfileObject.getCreatedBy() : null);
	}
	
	public void setCreatedBy(String createdBy) {
	}
	
	public Timestamp getUpdated() {
		return (fProfileObject != null ? fProfileObject.getUpdated() : null);
	}
	
	public void setUpdated(Timestamp updated) {
	}
	
	public String getUpdatedBy() {
		return (fProfileObject != null ? fProfileObject.getUpdatedBy() : null);
	}
	
	public void setUpdatedBy(String updatedBy) {
	}
	
	public String getComment() {
		return fComment;
	}
	
	public void setComment(String comment) {
		this.fComment = comment;
	}
	
	public String getRevision() {
		if (fRevision != null) {
			return "" + fRevision;
		}
		else {
			return null;
		}
	}
	
	public void setRevision(int revision) {
		fRevision = revision;
	}
	
	public String getName() {
		return fName;
	}
	
	public String getDescription() {
		return fDescription;
	}

	public String getContext() {
		return getRequest().getContextPath();
	}

	// Wraps fProfileObject in a new bean on each call, even when it is null.
	public UIProfileBean getProfileObject() {
		return new UIProfileBean(fProfileObject);
	}
	
	// The checkbox setters compare with "on" ignoring case; a null value throws
	// NullPointerException.
	public void setApiEnabled(String value) {
		fApiEnabled = value.equalsIgnoreCase("on");
	}
	
	// getNulled decides what an unusable key becomes; doValidate and doUpdate treat a null key as
	// no group.
	public void setGroupKey(String groupKey) {
		fGroupKey = getNulled(groupKey);
	}

	public void setGroupDefault(String value) {
		fGroupDefault = value.equalsIgnoreCase("on");
	}

	public void setGroupOutcomeControl(String value) {
		this.fGroupOutcomeControl = value.equalsIgnoreCase("on");
	}

	public void setGroupOrder(String value) {
		fGroupOrder = getNulled(value);
	}
	
	// Rebuilds the group data on each call and keeps it in fProfileEntityGroupDataResult for
	// getDefaultProfiles and getSingleProfiles. Each default entity becomes a UIProfileBean key
	// mapped to its members' beans in list order; null keys are skipped, and a null member list
	// maps to an empty list. The result is a HashMap, so group iteration order is not kept.
	public Map<UIProfileBean, List<UIProfileBean>> getGroupMap() {
		ProfileGroupHelper profileGroupHelper = new ProfileGroupHelper(fActiveObjectService);
		fProfileEntityGroupDataResult = profileGroupHelper.getGroupedProfileMap();
		Map<JEMHProfileEntity, List<JEMHProfileEntity>> map = fProfileEntityGroupDataResult.getGroupEntitiesMap();
		
		
    	Map<UIProfileBean, List<UIProfileBean>> ret = new HashMap<UIProfileBean, List<UIProfileBean>>();
		if ((map != null) && (map.keySet() != null))
		{
			Iterator<JEMHProfileEntity> iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				JEMHProfileEntity aKeyBean = iterator.next();
				if (aKeyBean != null)
				{
					List<JEMHProfileEntity> mappedValue = map.get(aKeyBean);
				    	List<UIProfileBean> mappedEntities = new ArrayList<UIProfileBean>();
				    	UIProfileBean pObj = getProfileObject();
						if ((mappedValue != null) && (pObj != null))
						{
							Iterator<JEMHProfileEntity> iterator2 = mappedValue.iterator();
							while (iterator2.hasNext()) {
								mappedEntities.add(new UIProfileBean(iterator2.next()));
							}
						}
						ret.put(new UIProfileBean(aKeyBean), mappedEntities);
				}
			}
		}
		return ret;
		
	}
	
	// TODO - move 'high level' logic to helpers...
	public UIProfileBean getDefaultProfileForProfile(final UIProfileBean profileBean) {
		// Also refreshes fProfileEntityGroupDataResult. Returns the first stored default whose key
		// equals the bean's key, or null when the bean has no key or nothing matches.
		UIProfileBean defaultProfile = null;		
		ProfileGroupHelper profileGroupHelper = new ProfileGroupHelper(fActiveObjectService);
		fProfileEntityGroupDataResult = profileGroupHelper.getGroupedProfileMap();
		for (JEMHProfileEntity profile : fProfileEntityGroupDataResult.getDefaultEntityProfiles()) {
			if (  ((profileBean.getGroupKey() != null) && (profile.getGroupKey() != null))  &&    profile.getGroupKey().equals(profileBean.getGroupKey())   ) {
				defaultProfile = new UIProfileBean(profile);
				break;
			}
		}
		return defaultProfile;
	}
	
	// Reads the data built by the last getGroupMap or getDefaultProfileForProfile call, as does
	// getSingleProfiles.
	public List<UIProfileBean> getDefaultProfiles() {
		return (fProfileEntityGroupDataResult.getDefaultProfileBeans());
	}
	
	public List<UIProfileBean> getSingleProfiles() {
		return (fProfileEntityGroupDataResult.getSingleProfileBeans());
	}

	// Looks the profile up in the cache by id and returns its advisories as a fixed-size list view
	// over the array.
	public List<AdvisoryBean> getProfileAdvisories(UIProfileBean defaultProfile) {

		final ProfileBean profileBean = fJemhCacheManager.getProfile(defaultProfile.getProfileId());
		final AdvisoryBean [] advisories = fAdviceManager.getProfileAdvice(profileBean);
		return Arrays.asList(advisories);		
	}
	
	// A new set of the three outcome names on each call; being a HashSet, its order is
	// unspecified.
	public Set<String> getProcessOutcomes() {
		Set<String> availableProcessOutcomesToIgnore = new HashSet<String>();
		availableProcessOutcomesToIgnore.add(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED.name());
		availableProcessOutcomesToIgnore.add(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.name());
		availableProcessOutcomesToIgnore.add(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.DROPPED.name());
		return availableProcessOutcomesToIgnore;
	}

	// Splits the stored comma list and compares each part ignoring case, without trimming:
	// "REJECTED,DROPPED" selects "dropped", while "REJECTED, DROPPED" does not select "DROPPED"
	// because the part keeps its leading space. Any null argument gives false.
	public boolean isProcessOutcomeSelected(ProfileBean uiProfileBean, String availableProcessOutcome) {
		boolean isSelected = false;
		if (uiProfileBean != null && uiProfileBean.getProcessOutcomesToIgnore() != null && availableProcessOutcome != null) {
			String[] processOutcomesToIgnoreCsv = uiProfileBean.getProcessOutcomesToIgnore().split(",");
			for (String processOutcome : processOutcomesToIgnoreCsv) {
				if (processOutcome != null && processOutcome.equalsIgnoreCase(availableProcessOutcome)) {
					isSelected = true;
					break;
				}
			}
		}
		return isSelected;
	}
	
	public void setProcessOutcomesToIgnore(String[] processOutcomesToIgnore) {
		this.fProcessOutcomesToIgnore  = processOutcomesToIgnore;
	}
	
	public boolean isProfileAuditingEnabled() {
		return fProfileAuditingService.isProfileAuditingEnabled();
	}

	// Zips every exported profile and streams the file as an attachment, returning null once
	// written. An empty export map or a null zip also returns null with nothing written; an
	// IOException adds an export error and returns "success".
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doExportAll() {
		String ret = null;

		Map<String, String> allProfilesMap = fProfileService.exportAllProfiles();
		if (!allProfilesMap.isEmpty()) {
			File profileZip = zipProfiles(allProfilesMap);
			// TODO Externalise string name convention for generated export names
			final HttpServletResponse response = getResponse();
			if(profileZip != null){
				final String filename = profileZip.getName();
				response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				response.setContentType("application/octet-stream");
				// toIntExact throws ArithmeticException for a zip longer than Integer.MAX_VALUE
				// bytes rather than sending a wrong length.
				response.setContentLength(Math.toIntExact(profileZip.length()));
				response.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
				// try-with-resources closes the response stream after the copy, also on failure.
				try (OutputStream os = response.getOutputStream()) {
					Files.copy(profileZip.toPath(), os);
					os.flush();
				}				
				catch (IOException e) {
					LOG.error("Can't export Profile due to IOException: " + e.getLocalizedMessage(), e);
					addError(exportError, "A problem occurred during Profile XML export (" + e.getLocalizedMessage() + ") , please check the logs and raise an issue");
					ret = "success";
				}


			}
		}
		return ret;
	}

	// Clears the export directory first, so only the newest zip stays on disk. The name uses
	// Timestamp.toString with the space turned into an underscore, giving the form
	// "JEMH_Profiles_yyyy-mm-dd_hh:mm:ss.f.zip". On any failure the file is deleted, but the File
	// object is still returned.
	private File zipProfiles(Map<String, String> allProfilesMap) {
		File profileZip = null;
		
		try {
			removeAllProfileZips();
			Timestamp t = new Timestamp(System.currentTimeMillis());
			profileZip = new File(fDataService.getProfileExportAllHome(), "JEMH_Profiles_" + t.toString().replace(' ', '_') + ".zip");
			// createNewFile returns false when the name already exists; that file is deleted, and
			// the FileOutputStream below creates it again.
			if (!profileZip.createNewFile()) {
				Files.delete(profileZip.toPath());
			}
			
			populateProfileExportZip(allProfilesMap, profileZip);
		} catch (Exception ex) {
			LOG.error("Failed to create ProfileExport zip: " + ex.getLocalizedMessage(), ex);
			removeFailedZip(profileZip);
		}
		return profileZip;
	}

	// Write errors are logged and the partial zip removed here, so they do not reach zipProfiles.
	// Resources close in reverse order, the zip stream before the file stream, which finishes the
	// archive.
	private void populateProfileExportZip(Map<String, String> profileMap, File profileZip) {
		try (FileOutputStream fos = new FileOutputStream(profileZip);
				ZipOutputStream outZipStr = new ZipOutputStream(fos)) {
			ImportExportHelper.getEntryBytes(profileMap, outZipStr);
			outZipStr.closeEntry();
		} catch (Exception ex) {
			LOG.error("Failed to write ProfileExport zip: " + profileZip.getPath(), ex);
			removeFailedZip(profileZip);
		}
	}
	// A null file is ignored; a failed delete is only logged.
	private void removeFailedZip(File profileZip) {
		if (profileZip != null) {
			try {
				Files.deleteIfExists(profileZip.toPath());
			} catch (IOException e) {
				LOG.error("Failed to remove broken ProfileExport zip: " + profileZip.getPath(), e);
			}
		}
	}
	// Deletes every regular file directly in the export home and leaves subdirectories; listFiles
	// gives null when the path is not a readable directory, and then nothing is deleted.
	private void removeAllProfileZips() {
		File folder = new File(fDataService.getProfileExportAllHome().getPath());
		File[] existingProfileZips = folder.listFiles();
		if (existingProfileZips != null)
		{
			LOG.info("Deleting " + existingProfileZips.length + " existing files in the JEMH ProfileExport directory");
			for (File existingFile : existingProfileZips) {
				if(existingFile.isFile()){
					try {
						Files.deleteIfExists(existingFile.toPath());
					} catch (IOException e) {
						LOG.error("Failed to delete ProfileSupport file: " + existingFile.getName(), e);
					}
				}				
			}
		}
	}
	
}
