/*
 * Serves the profile pages of the admin UI over REST, under the path /profiles. It lists profiles
 * and groups, shows which mail handlers point at a profile, edits, copies and deletes profile
 * entities, and imports or exports profile XML as files or zip archives. Every endpoint checks
 * isAuthorized() first and answers 401 when it fails; most other failures are logged and answered
 * with 304 Not Modified. Import and update read the uploaded XML through the exporter, then hand
 * it to the importer, and when auditing is on they record an XML snapshot of the profile before
 * and after the change. Import keeps its fix options in instance fields for the Jira fix-up step
 * to read.
 */
package com.rentavan.jira.emh.rest.ui2.profiles;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;
import com.rentavan.jira.emh.api.export.beans.ProfileImportFixBean;
import com.rentavan.jira.emh.engine.ProfileGroupHelper;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.profile.IndividualProfileResultBean;
import com.rentavan.jira.emh.rest.ui.profile.ProfileImportResultBean;
import com.rentavan.jira.emh.rest.ui.profile.ProfileResource;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.JEMHUIUtils;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.ProfileComparator;
import com.rentavan.jira.emh.ui.action.SysOutProgressMonitor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIProfileBean;
import com.rentavan.jira.emh.ui.ao.export.JiraUpdater;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileHydrationManager;
import com.rentavan.jira.emh.ui.ao.export.ProfileImporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileVersionMismatchException;
import com.sun.jersey.multipart.FormDataParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful resource for configuring Profiles.
 */
@Path("/profiles")
public class ProfilesResource extends AbstractJEMHResource {
	
	/** Logging. */
	private static final Logger LOG = LoggerFactory.getLogger(ProfileResource.class);
	/**
	 * Import and update check only whether the uploaded text contains this substring; if it
	 * appears anywhere, the text is parsed as a group export rather than a single profile.
	 */
	private static final String PROFILE_GROUP_TAG = "ProfileGroup";
	/**
	 * Upload file names must end in this extension or the txt one; the comparison ignores case, so
	 * "profile.XML" is accepted.
	 */
	private static final String XML_EXTENSION = "xml";
	private static final String TXT_EXTENSION = "txt";
	/** Limit file upload to 10 mb */
	private static final int MAX_PROFILE_XML_SIZE = 1000*1000*10;
	
	/** Active Objects access */
	private final IJEMHActiveObjectService fAos;
	/**
	 * Supplies the directory used for export-all zips.
	 */
	private final JEMHDataService fJemhDataService;
	private final JiraAuthenticationContext fJac;
	private final IJEMHCacheManager fJemhCacheManager;
	/**
	 * Parses uploaded XML into profile and group beans, and produces the XML snapshots that audit
	 * records hold.
	 */
	private final ProfileExporter fProfileExporter;
	/**
	 * Restores new profiles on import and overwrites existing ones on update; its message set also
	 * collects import messages.
	 */
	private final ProfileImporter fProfileImporter;
	private final ProfileService fProfileService;
	/**
	 * Renders a single cached profile bean as XML for the single-profile download.
	 */
	private final transient ProfileHydrationManager fProfileHydrationManager;
	private final transient ProfileAuditingService fProfileAuditingService;
	private final JiraDataAccessor fJda;
	/**
	 * The four import fix flags are written by importProfile from its query parameters and read
	 * later by fixupJiraForProfile, so they must be set before any profile in that upload is fixed
	 * up.
	 */
	private boolean fFixMissingProjectsBool = false;
	private boolean fFixMissingCFBool = false;
	private boolean fFixUsersBool = false;
	private boolean fFixIssueTypesBool = false;

	/**
	 * constructor injection used here.
	 */
	public ProfilesResource(
			IJEMHActiveObjectService aos,
			JEMHDataService data,
			JiraDataAccessor jda,
			@ComponentImport PluginLicenseManager plm,
			IJEMHAdviceManager adviceManager,
			@ComponentImport GlobalPermissionManager globalPermissionManager,
			IJEMHVelocityManager velocityManager,
			@ComponentImport ApplicationProperties applicationProperties,
			JiraStaticAccessor jsa,
			JEMHModuleFactory moduleFactory,
			IJEMHCacheManager jemhCacheManager,
			ProfileAuditingService profileAuditingService,
			@ComponentImport JiraAuthenticationContext jac,
	        ProfileService profileService,
	        JEMHDataService dataService, 
	        JEMHModuleFactory factory) 
	{
		// The parent receives the injected JEMHDataService parameter named data, while this class
		// keeps the one named dataService; the exporter, importer and hydration manager are built
		// here from the injected components rather than injected themselves.
		super(aos, data, jda, jac, globalPermissionManager, ComponentAccessor.getPermissionManager(), plm, velocityManager);
		this.fAos = aos;
		this.fJemhDataService = dataService;
		this.fJac = jac;
		this.fJemhCacheManager = jemhCacheManager;
		this.fProfileExporter = new ProfileExporter(aos, jsa, plm, jda, data, velocityManager, adviceManager);
		this.fProfileImporter = new ProfileImporter(moduleFactory, fAos, jsa, jac, fJemhCacheManager);
		this.fProfileService = profileService;
		this.fProfileHydrationManager = new ProfileHydrationManager(factory, aos, jsa, jac, plm, jda, fJemhDataService, velocityManager, adviceManager, jemhCacheManager);
		this.fProfileAuditingService = profileAuditingService;
		this.fJda = jda;
	}

	/**
	 * Answers true only when a cached audit config exists and reports profile auditing as enabled;
	 * without a cached config the answer is false.
	 */
	@GET
	@Path("/profileAuditingEnabled")
	@RequiresXsrfCheck
	public Response isProfileAuditingEnabled(@QueryParam("atl_token") final String atlToken) {
		if (!isAuthorized()) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
	
		boolean profileAuditingEnabled = false;
		final IJEMHCachedAuditConfig cachedAudit = fJemhCacheManager.getCachedAuditConfig();
		
		if(cachedAudit != null){
			profileAuditingEnabled = cachedAudit.isProfileAuditingEnabled();
		}
		
		return Response.ok(profileAuditingEnabled).build();
	}
	
	@GET
	@Path("/getProfileGroups")
	@RequiresXsrfCheck
	public Response getProfileGroups(@QueryParam("atl_token") final String atlToken) {

		if (!isAuthorized()) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		
		// A set is used so that each group key is reported once, however many profiles share it.
		// Because a null key is mapped to "", all ungrouped profiles together add a single ""
		// entry. The set imposes no order on the keys.
		final Set<String> profileGroups = new HashSet<>();
		final List<JEMHProfileEntity> profiles = fAos.getAllProfiles();
		
		for(final JEMHProfileEntity aProfileEntity : profiles){
			String profileGroupKey = aProfileEntity.getGroupKey();
			
			if(profileGroupKey == null){
				profileGroupKey = "";
			}
			
			profileGroups.add(profileGroupKey);
		}
		
		return Response.ok(profileGroups).build();
	}
	
	/**
	 * 
	 * @param groupKey
	 * @return
	 */
	@GET
	@Path("/getProfilesInGroup")
	@RequiresXsrfCheck
	public Response getProfilesInGroup(@QueryParam("groupKey") final String groupKey, @QueryParam("atl_token") final String atlToken) {

		// Returns the profiles of one group, sorted by ProfileComparator, as UI beans that carry a
		// count of the mail handlers pointing at each profile and a flag for a handler placed
		// where it does not belong.
		if (!isAuthorized()) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		
		// Arrays.asList wraps the returned array in a fixed-size list; sorting it in place is
		// allowed, while adding or removing elements would not be.
		final List<JEMHProfileEntity> profiles = Arrays.asList(fAos.getProfilesInGroup(groupKey));
		
		profiles.sort(new ProfileComparator());
		
		final ArrayList<UIProfileBean> uiProfileBeans = new ArrayList<>();

		for(final JEMHProfileEntity aProfileEntity : profiles){
			final UIProfileBean uiProfileBean = new UIProfileBean(aProfileEntity);
			final int profileId = uiProfileBean.getProfileId();
			
			// If handler lookup throws, the error is logged and the bean is still added, keeping
			// whatever handler count and issue flag it was constructed with.
			try {
				final List<JiraServiceContainer> handlersForProfile = getHandlersForProfile(profileId);
				
				if(handlersForProfile != null){
					uiProfileBean.setAssociatedHandlersCount(handlersForProfile.size());
					
					final String uiProfileGroupKey = uiProfileBean.getGroupKey();
					
					//handlers are only expected on an ungrouped profile or on the
					//default profile within a group
					if(uiProfileGroupKey == null || uiProfileGroupKey.isEmpty() || uiProfileBean.isGroupDefault()){
						uiProfileBean.setAssociatedHandlersIssue(false);
					}
					else{
						// A grouped profile that is not the group default but has handlers is
						// flagged. For example, a profile in group "sales" that is not the default
						// and has 2 handlers gets a count of 2 and the flag set to true.
						uiProfileBean.setAssociatedHandlersIssue(true);
					}
				} else {
					uiProfileBean.setAssociatedHandlersCount(0);
					uiProfileBean.setAssociatedHandlersIssue(false);
				}
			} catch (ObjectConfigurationException oce) {
				LOG.error("ObjectConfigurationException when attempting to get mail handlers for profile");
			}
			
			uiProfileBeans.add(uiProfileBean);
		}
		
		return Response.ok(uiProfileBeans).build();
	}
	
	/**
	 * A method given a profile id - can be used to obtain a list of handlers associated with that profile
	 * 
	 * @param profileId
	 * @return
	 * @throws ObjectConfigurationException
	 */
	public List<JiraServiceContainer> getHandlersForProfile(final int profileId) throws ObjectConfigurationException{
		// Finds the configured services whose handler.params property reads "profileId=<n>" with n
		// equal to the requested id, and returns them sorted by service name. The key is matched
		// ignoring case, so "PROFILEID=7" matches profile 7.
		final Collection<JiraServiceContainer> services = fJda.getJEMHConfiguredServices();
		final List<JiraServiceContainer> matchedServices = new ArrayList<>();
		
		for(final JiraServiceContainer aServiceContainer : services){
			final String params = aServiceContainer.getProperty("handler.params");

			if(params != null){
				// Splitting on "=" must give exactly two parts: "profileId=7" gives ["profileId",
				// "7"], while "profileId=7=x" gives three parts and that service is skipped.
				// Services with no handler.params property are skipped as well.
				final String[] data = params.split("="); //profileId=x

				if(data.length == 2 && data[0].equalsIgnoreCase("profileId")){
					if(Integer.parseInt(data[1]) == profileId){
						final int val = Integer.parseInt(data[1]);

						if(val == profileId){
							matchedServices.add(aServiceContainer);
						}
					}
				}
			}
		}
		
		//sort matched services by name
		matchedServices.sort(new Comparator<JiraServiceContainer>() {

			@Override
			public int compare(JiraServiceContainer o1, JiraServiceContainer o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		
		return matchedServices;
	}
	
	/**
	 * 
	 * @param profileId
	 * @return
	 */
	@GET
	@Path("/getProfilesAssociatedHandlers")
	@RequiresXsrfCheck
	public Response getProfilesAssociatedHandlers(final @QueryParam("profileId") String profileId, @QueryParam("atl_token") final String atlToken) {

		if (!isAuthorized()) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		// Stays 304 unless the id parses to a value above zero and the handler lookup succeeds. A
		// null or non-numeric id makes parseInt throw NumberFormatException, which is logged here.
		Response response = Response.notModified().build();
		
		try{
			final int profileIdInt = Integer.parseInt(profileId);
			
			if(profileIdInt > 0){
				try {
					final List<JiraServiceContainer> handlerEntities = getHandlersForProfile(profileIdInt);
					// Each handler is reduced to its name and service id for the UI; when no
					// handler matches, the answer is an empty list with status 200.
					final List<ProfileHandlersUIBean> handlersUIBeans = new ArrayList<>();
					
					if(handlerEntities != null){
						for(final JiraServiceContainer handler : handlerEntities){
							handlersUIBeans.add(new ProfileHandlersUIBean(handler.getName(), handler.getId()));
						}
					}
					
					response = Response.ok(handlersUIBeans).build();
				} catch (ObjectConfigurationException oce) {
					LOG.error("ObjectConfigurationException when attempting to get mail handlers for profile with id: " + profileId);
				}
			}
		}
		catch(final NumberFormatException numberFormatException){
			LOG.error("Number format exception when attempting to parse profile id: " + profileId + ". Error: " + numberFormatException.getLocalizedMessage());
		}
		
		return response;
	}
	
	/**
	 * Import Profile
	 * @param importFile
	 * @param fileName
	 */
	@POST
	@Path("/importProfile")
	@RequiresXsrfCheck
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response importProfile(@FormDataParam("file") InputStream importFile, 
								  @QueryParam("fileName") String fileName,
								  @QueryParam("fixMissingProjects") String fixMissingProjects, 
								  @QueryParam("fixMissingCF") String fixMissingCf, 
								  @QueryParam("fixUsers") String fixUsers, 
								  @QueryParam("fixIssueTypes") String fixIssueTypes, 
								  @QueryParam("atl_token") final String atlToken) {
		if (!isAuthorized()) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		// Anything that is not rejected up front returns status 200. The body is a
		// ProfileImportResultBean that holds either the per-profile results or, after an
		// exception, the error text and a stack snippet.
		Response response = Response.notModified().build();
		
		final List<IndividualProfileResultBean> importResults = new ArrayList<>();
		String errorMessage = null;
		String stackTrace = null;
		
		try {
			boolean allowImport = false;
		
			if(fileName != null){
				final String fileExtension = FilenameUtils.getExtension(fileName);
				// FilenameUtils.getExtension returns "" for a name without a dot, so such a name
				// is rejected just like one with any other extension.
				allowImport = fileExtension.equalsIgnoreCase(XML_EXTENSION) || fileExtension.equalsIgnoreCase(TXT_EXTENSION);			
			}
		
			if(importFile != null && allowImport){
				// Each flag is true only for the text "true" in any case; a missing parameter or
				// any other value leaves that fix switched off for this upload.
				fFixMissingProjectsBool = fixMissingProjects != null && fixMissingProjects.equalsIgnoreCase("true");
				fFixMissingCFBool = fixMissingCf != null && fixMissingCf.equalsIgnoreCase("true");
				fFixUsersBool = fixUsers != null && fixUsers.equalsIgnoreCase("true");
				fFixIssueTypesBool = fixIssueTypes != null && fixIssueTypes.equalsIgnoreCase("true");
			
				// The whole stream is read into memory before its size is checked against the
				// limit.
				final byte[] profileBytes = IOUtils.toByteArray(importFile);
				
				// The limit is strict: a file of exactly 10,000,000 bytes is refused, while one
				// byte less is accepted.
				if(profileBytes != null && profileBytes.length < MAX_PROFILE_XML_SIZE){
					// The bytes are decoded as UTF-8.
					final String profileStr = new String(profileBytes, StandardCharsets.UTF_8);
					final ProfileImportFixBean fixBean = new ProfileImportFixBean(fFixMissingProjectsBool, fFixMissingCFBool, fFixUsersBool, fFixIssueTypesBool);
					// This is the importer's own message set, passed both to the Jira updater and
					// to the per-profile result step; each result copies the set as it stands at
					// that moment.
					Set<String> messageCollector = fProfileImporter.getMessages();
			
					if(!profileStr.contains(PROFILE_GROUP_TAG)){
						final ProfileBean profileBean = fProfileExporter.buildProfileBean(profileStr);
						processIndividualProfileImport(fJac.getLoggedInUser(), profileBean, messageCollector, fProfileImporter, fixBean, importResults);				
					} else {
						final ProfileGroupBean profileGroup = fProfileExporter.buildProfileGroup(profileStr);
			

						// Each profile in the group goes through the same fix-up and restore path
						// as a single import, in the order the group bean lists them. An exception
						// in one profile ends the loop, and the results gathered so far are
						// dropped in favour of the error response.
						for(final ProfileBean profileBean : profileGroup.getProfiles()){
							processIndividualProfileImport(fJac.getLoggedInUser(), profileBean, messageCollector, fProfileImporter, fixBean, importResults);
						}		
					}
										
					final IndividualProfileResultBean[] individualResults = new IndividualProfileResultBean[importResults.size()];
					importResults.toArray(individualResults);
					final ProfileImportResultBean results = new ProfileImportResultBean(individualResults, errorMessage, stackTrace);
					response = Response.ok(results).build();
				} else {
					final String errorMsg = "The file chosen exceeds the max Profile import limit of 10 Megabytes";

					LOG.error(errorMsg);
					
					return Response.notModified(errorMsg).build();
				}
			} else {
				final String errorMsg = "Either the import file was null or did not have the extension of xml or txt";
				
				LOG.error(errorMsg);
				
				return Response.notModified(errorMsg).build();
			}
		} catch (IOException ioe) {
			LOG.error("IOException during Profile import: " + ioe.getLocalizedMessage(), ioe);
			// The class name and message are joined without a separator, e.g.
			// "java.io.IOException" and "Stream closed" become "java.io.IOExceptionStream closed".
			// Even on an exception the status is 200, and the UI reads the failure from the result
			// bean.
			errorMessage = ioe.getClass().getName() + ioe.getLocalizedMessage();
			stackTrace = EMHStringUtils.getExceptionSnippet(ioe);
			ProfileImportResultBean results = new ProfileImportResultBean(null, errorMessage, stackTrace);
			response = Response.ok(results).build();
		} catch (ProfileVersionMismatchException pvme) {
			LOG.error("ProfileVersionMismatchException during Profile import: " + pvme.getLocalizedMessage(), pvme);
			errorMessage = pvme.getClass().getName() + pvme.getLocalizedMessage();
			stackTrace = EMHStringUtils.getExceptionSnippet(pvme);	
			ProfileImportResultBean results = new ProfileImportResultBean(null, errorMessage, stackTrace);
			response = Response.ok(results).build();
		} catch(Exception e) {
			LOG.error("Unhandled Exception during Profile import: " + e.getLocalizedMessage(), e);
			errorMessage = e.getClass().getName() + e.getLocalizedMessage();
			stackTrace = EMHStringUtils.getExceptionSnippet(e);
			ProfileImportResultBean results = new ProfileImportResultBean(null, errorMessage, stackTrace);
			response = Response.ok(results).build();
		}
		
		return response;
	}
	
	private void processIndividualProfileImport(final ApplicationUser loggedInUser, final ProfileBean profileBean, final Set<String> messageCollector,
			final ProfileImporter profileImporter, final ProfileImportFixBean fixBean,	final List<IndividualProfileResultBean> importResults) throws JAXBException, ProfileVersionMismatchException {
		// Jira is adjusted first, so the projects, custom fields, users and issue types the
		// profile refers to are in place before restoreSingleProfile stores the profile.
		fixupJiraForProfile(loggedInUser, profileBean, messageCollector);
		final JEMHProfileEntity aProfileEntity = profileImporter.restoreSingleProfile(profileBean, fixBean, new SysOutProgressMonitor());
		// The message array is a snapshot of the shared set taken after this profile's restore, so
		// it holds everything the set has collected up to this point.
		final String [] messages = new String[messageCollector.size()];
		messageCollector.toArray(messages);
		// The two mapping counts come from the parsed bean's configuration and are reported so the
		// UI can show how many project mappings were left out on export and on import.
		final int projectMappingsNotExported = profileBean.getConfiguration().getProjectMappingsNotExported();
		final int projectMappingsNotImported = profileBean.getConfiguration().getProjectMappingsNotImported();
		final IndividualProfileResultBean individualResult = new IndividualProfileResultBean(aProfileEntity.getID(), aProfileEntity.getName(), messages, projectMappingsNotExported, projectMappingsNotImported);
		importResults.add(individualResult);		
	}

	/**
	 * Does the heavy lifting of translating semantic tags from the ProfileBean into the target Jira system.
	 * 
	 * @param profileBean
	 * @param messageCollector
	 * @param loggedInUser 
	 */
	private void fixupJiraForProfile(final ApplicationUser loggedInUser, final ProfileBean profileBean, final Set<String> messageCollector) {
		// Priority is adjusted on every import; the other four steps run only when their instance
		// flag was set by the current importProfile call, in the order projects, custom fields,
		// user roles, issue types.
		final JiraUpdater updater = new JiraUpdater(profileBean, messageCollector);

		// Priority is always fixed.
		updater.fixPriority();

		if (fFixMissingProjectsBool) {
			updater.createProjectsAsNeeded(true);
		}
		if (fFixMissingCFBool) {
			updater.createCustomFieldsAsNeeded();
		}
		if (fFixUsersBool) {
			updater.fixUserRoles(loggedInUser);
		}
		if (fFixIssueTypesBool) {
			updater.createIssueTypesAsNeeded();
		}
	}
	
	/**
	 * Exports all profiles within the jemh application to a zip file
	 * 
	 * @param atlToken
	 * @return
	 * @throws IOException
	 */
	@POST
	@Path("/exportAllProfiles")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@RequiresXsrfCheck
	public Response exportAllProfiles(@QueryParam("atl_token") final String atlToken) throws IOException {
    	// Asks ProfileService for every profile's export text, zips the map into a new file and
    	// streams that file back as an attachment. An empty map, or a zip that failed and was
    	// deleted, leaves the answer at 304.
    	if (!isAuthorized()) {
    		return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
    	}
    	
    	Response response = Response.notModified().build();
    	final Map<String, String> allProfilesMap = fProfileService.exportAllProfiles();
    	
    	if(!allProfilesMap.isEmpty()){
    		final File profileZip = zipProfiles(allProfilesMap);
    		
    		if(profileZip != null && profileZip.exists()){
    			// The Content-Disposition header makes the browser save the zip under the name it
    			// was given on disk.
    			response = Response.ok(profileZip, MediaType.APPLICATION_OCTET_STREAM).header("Content-Disposition", "attachment; filename=\"" + profileZip.getName() + "\"").build();
    		}
    	}

    	return response;
	}
	
	/**
	 * Zips up a map of profiles, returns a file handle to the archive
	 * 
	 * @param allProfilesMap
	 * @return
	 */
	private File zipProfiles(final Map<String, String> allProfilesMap){
		// profileZip is returned even when an exception occurred; removeFailedZip has then deleted
		// the file, so the exists() check in exportAllProfiles turns that case into 304.
		File profileZip = null;
		
		try{
			// Every regular file in the export directory is removed first, so at most one export
			// zip is kept there after each run, apart from files that cannot be deleted.
			removeAllProfileZips();
			
			// Timestamp.toString() gives the form "yyyy-mm-dd hh:mm:ss.fffffffff"; the space
			// becomes an underscore, so the name has no spaces, though it still contains colons.
			final Timestamp t = new Timestamp(System.currentTimeMillis());
			profileZip = new File(fJemhDataService.getProfileExportAllHome(), "JEMH_Profiles_" + t.toString().replace(' ', '_') + ".zip");
			
	    	// createNewFile returns false when a file of that name already exists; that file is
	    	// deleted, and the FileOutputStream opened in populateProfileExportZip creates it
	    	// again.
	    	if(!profileZip.createNewFile()){
	    		//purge the existing file
	    		Files.delete(profileZip.toPath());
	    	}
			
			populateProfileExportZip(allProfilesMap, profileZip);
		}
		catch(final Exception ex){
			LOG.error("Failed to create ProfileExport zip: " + ex.getLocalizedMessage(), ex);
			removeFailedZip(profileZip);
		}
		
		return profileZip;
	}
	
	/**
	 * Writes the map of profiles into the specified zip file
	 * 
	 * @param profileMap
	 * @param profileZip
	 */
	private void populateProfileExportZip(final Map<String, String> profileMap, final File profileZip) {
		// Try-with-resources closes the zip stream before the file stream, so the zip's central
		// directory is written out before the file is closed.
		try (FileOutputStream fos = new FileOutputStream(profileZip); 
				ZipOutputStream outZipStr = new ZipOutputStream(fos)) {
			// The map of profile texts and the open zip stream go to
			// ImportExportHelper.getEntryBytes, and closeEntry then closes whatever entry is still
			// open.
			ImportExportHelper.getEntryBytes(profileMap, outZipStr);
			outZipStr.closeEntry();
		}
		catch(final Exception ex){		
			LOG.error("Failed to write ProfileExport zip: " + ex.getLocalizedMessage(), ex);
			// A failure here deletes the partial file and is not rethrown, so zipProfiles returns
			// a handle to a file that no longer exists.
			removeFailedZip(profileZip);
		}
	}
	
	/**
	 * Called when a zip of profiles has failed and needs to be removed from disk
	 * 
	 * @param profileZip
	 */
	private void removeFailedZip(final File profileZip){
		if(profileZip != null){
			try {
				// deleteIfExists does not complain when the file is already gone, so calling this
				// twice for the same zip is harmless.
				Files.deleteIfExists(profileZip.toPath());
			} 
			catch (IOException e) {
				LOG.error("Failed to remove broken ProfileExport zip: " + profileZip.getPath(), e);
			}
		}
	}
	
	/**
	 * Removes all zipped profiles from the file system, this precedes a new export taking place
	 * 
	 */
	private void removeAllProfileZips() {
		// listFiles returns null when the directory is missing or cannot be read, in which case
		// nothing is deleted.
		final File folder = new File(fJemhDataService.getProfileExportAllHome().getPath());
		final File[] existingProfileZips = folder.listFiles();
		
		if(existingProfileZips != null){
			LOG.info("Deleting " + existingProfileZips.length + " existing files in the JEMH ProfileExport directory");
			
			for(final File existingFile : existingProfileZips) {
				// Only regular files are removed; subdirectories are left alone, even though the
				// log line counts them.
				if(existingFile.isFile()) {
					try {
						Files.deleteIfExists(existingFile.toPath());
					}
					catch(IOException e) {
						LOG.error("Failed to delete ProfileSupport file: " + existingFile.getName(), e);
					}
				}
			}       
		}
	}

	/**
	 * Exports a particular profile as its xml equivalent, presented as a download attachment.
	 */
	@POST
	@Path("/exportSingleProfile")
    @Produces(MediaType.TEXT_HTML)
    @RequiresXsrfCheck
    public Response exportSingleProfile(final @QueryParam("profileId") String profileId, @QueryParam("atl_token") final String atlToken) throws IOException {
    	
    	// Looks the profile up in the cache manager by its numeric id, renders it as XML and
    	// returns it as a download. The response stays 304 for a non-numeric id, for a
    	// JAXBException, or when no XML is produced.
    	if (!isAuthorized()) {
    		return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
    	}
    	
    	Response response = Response.notModified().build();
    	
    	try{
    		final int profileIdInt = Integer.parseInt(profileId);
    		final ProfileBean pb = fJemhCacheManager.getProfile(profileIdInt);
        	final String xmlData = fProfileHydrationManager.exportProfileBeanAsXml(pb);
        	
        	if(xmlData != null){
            	final String readiness = JEMHUIUtils.lookupReadinessName(pb.getReadiness());
        		// Example: a profile named "Support Desk" at revision 3 gives
        		// "jemh-profile-Support_Desk-<readiness name>-rev3.xml", where the readiness name
        		// is whatever lookupReadinessName returns for the profile's readiness value.
        		final String filename = "jemh-profile-"+pb.getName().replace(' ', '_')+"-"+readiness+"-rev"+pb.getRevision()+".xml";

	        	response = Response.ok(xmlData, MediaType.TEXT_HTML).header("Content-Disposition", "attachment; filename=\"" + filename + "\"").build();
            }
        	else{
        		LOG.error("Unable to generate Profile export XML, please check the logs and raise an issue");
        	}
    	}
    	catch(final NumberFormatException numberFormatException){
			LOG.error("Number format exception when attempting to parse profile id: " + profileId + ". Error: " + numberFormatException.getLocalizedMessage());
		}
    	catch(final JAXBException e){
        	LOG.error("Can't export Profile due to JAXBException: " + e.getLocalizedMessage(), e);
        }

        return response;
    }
	
	@GET
	@Path("/getEditProfileData")
	@RequiresXsrfCheck
	public Response getEditProfileData(@QueryParam("profileId") final String profileId, @QueryParam("atl_token") final String atlToken){
		// Returns the stored profile entity as a UI bean; a null id, a non-numeric id or an
		// unknown id leaves the answer at 304.
		if (!isAuthorized()) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		Response response = Response.notModified().build();
		
		if(profileId != null){
			try{
				final int intProfileId = Integer.parseInt(profileId);
				final JEMHProfileEntity profileEntity = fAos.getProfileById(intProfileId);
				
				if(profileEntity != null){
					final UIProfileBean uiProfileBean = new UIProfileBean(profileEntity);
					response = Response.ok(uiProfileBean).build();
				}
			}
			catch(final NumberFormatException nfe){
				LOG.error("Number format exception when attempting to parse profile id: " + profileId + ". Error: " + nfe.getLocalizedMessage());
			}
		}
		
		return response;
	}

	@POST
	@Path("/setEditProfileData")
	@RequiresXsrfCheck
	public Response setEditProfileData(final UIProfileBean uiProfileBean, @QueryParam("atl_token") final String atlToken) throws JAXBException{
		// Copies the edited fields from the UI bean onto the stored entity, bumps its revision,
		// keeps the group membership and the single group default consistent, saves the entity
		// and, when auditing is on, records snapshots taken before and after the change.
		if (!isAuthorized()) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		Response response = Response.notModified().build();
		
		if(uiProfileBean != null){
			final int profileId = uiProfileBean.getProfileId();			
			final JEMHProfileEntity profileEntity = fAos.getProfileById(profileId);
			
			if(profileEntity != null){
				final ProfileAuditTracker profileAuditTracker = fProfileAuditingService.isProfileAuditingEnabled() ? new ProfileAuditTracker() : null;
				
				if(profileAuditTracker != null){
					profileAuditTracker.setProfileId(profileId);
					// The before snapshot must be taken ahead of any setter call below, so that
					// the audit diff sees the stored state rather than the edited one.
					profileAuditTracker.setProfileXmlBeforeUpdate(fProfileExporter.exportForDiff(profileEntity));
				}
				
				final int existingProfileRevision = profileEntity.getRevision();
				
				// A revision of zero or less restarts at 1; otherwise it goes up by one, e.g. 4
				// becomes 5.
				if(existingProfileRevision <= 0){
					profileEntity.setRevision(1);
				}
				else{
					profileEntity.setRevision(existingProfileRevision + 1);
				}
				
				profileEntity.setName(uiProfileBean.getName());
				profileEntity.setDescription(uiProfileBean.getDescription());
				profileEntity.setApiEnabled(uiProfileBean.isApiEnabled());
				profileEntity.setReadiness(uiProfileBean.getReadiness());
				
				final boolean originalDefaultProfileGroup = profileEntity.isGroupDefault();
				final boolean defaultProfileGroup = uiProfileBean.isGroupDefault();
				
				final String originalProfileGroupKey = profileEntity.getGroupKey();
				final String profileGroupKey = uiProfileBean.getGroupKey();
				
				// When the edited profile is, or becomes, the group default under a changed key,
				// every profile still filed under the old key moves to the new one. For example,
				// renaming "sales" to "emea" on the default moves all "sales" members, this
				// profile included, to "emea". Keys differing only in case count as unchanged.
				if(defaultProfileGroup && profileGroupKey != null && !profileGroupKey.isEmpty()){
					if(originalProfileGroupKey != null){
						if(!profileGroupKey.equalsIgnoreCase(originalProfileGroupKey)){
						    final JEMHProfileEntity[] profilesInGroup = fAos.getProfilesInGroup(originalProfileGroupKey);
						    
						    for(final JEMHProfileEntity jemhProfileEntity : profilesInGroup){
							    jemhProfileEntity.setGroupKey(profileGroupKey);
							    jemhProfileEntity.save();
						    }
						}
					}
				}
				
				// A profile that is newly made default demotes the first existing default found
				// under the new key: that profile gets order Integer.MAX_VALUE and outcome control
				// switched off, so it sorts last and the group keeps one default.
				if(!originalDefaultProfileGroup){
					if(defaultProfileGroup){  
						final JEMHProfileEntity[] profilesInGroup = fAos.getProfilesInGroup(profileGroupKey);
						
						//setting a new default profile within the group, we need to ensure we reset the
						//existing default profile so that profile can be edited again
						for(final JEMHProfileEntity jemhProfileEntity : profilesInGroup){
							if(jemhProfileEntity.isGroupDefault()){
								jemhProfileEntity.setGroupDefault(false);
								jemhProfileEntity.setGroupOrder(Integer.MAX_VALUE);
								jemhProfileEntity.setGroupOutcomeControlEnabled(false);
								jemhProfileEntity.save();		
								break;
							}
						}
					}
				}
				
				profileEntity.setGroupDefault(uiProfileBean.isGroupDefault());
				
				// An empty key ungroups the profile by storing null, while a null key in the bean
				// leaves the stored key unchanged.
				if(profileGroupKey != null && profileGroupKey.isEmpty()){ //set null group key if unspecified
					profileEntity.setGroupKey(null);
				}
				else if(profileGroupKey != null){
					profileEntity.setGroupKey(profileGroupKey);
				}
				
				profileEntity.setGroupOutcomeControlEnabled(uiProfileBean.isGroupOutcomeControlEnabled());
				profileEntity.setProcessOutcomesToIgnore(uiProfileBean.getProcessOutcomesToIgnore());
				profileEntity.setGroupOrder(uiProfileBean.getGroupOrder());
				
				// The profile is saved once, after all fields are set; the demoted default and any
				// moved group members were saved separately in the steps above.
				profileEntity.save();
				
				if(profileAuditTracker != null){
					profileAuditTracker.setProfileXmlAfterUpdate(fProfileExporter.exportForDiff(profileEntity));
					fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
				}

				response = Response.ok().build();
			}
		}

		return response;
	}
	
	/**
	 * Gets the outcome processed value has been enabled on the default profile within the specified
	 * profile group, method will return false if no default profile can be found.
	 * 
	 * @param profileGroupKey
	 * @param atlToken
	 * @return
	 */
	@GET
	@Path("/getProfileDefaultOutcomeControlEnabled")
	@RequiresXsrfCheck
	public Response getProfileDefaultOutcomeControlEnabled(@QueryParam("profileGroupKey") final String profileGroupKey, @QueryParam("atl_token") final String atlToken){
		// Reports the outcome-control setting of the first profile in the group that is marked as
		// default. A null key, an empty group, or a group without a default all give false with
		// status 200.
		if (!isAuthorized()) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		Response response = Response.ok(false).build();
		
		if(profileGroupKey != null){
			final JEMHProfileEntity[] profilesWithinGroup = fAos.getProfilesInGroup(profileGroupKey);
			
			for(final JEMHProfileEntity profileEntity : profilesWithinGroup){
				if(profileEntity.isGroupDefault()){
					response = Response.ok(profileEntity.isGroupOutcomeControlEnabled()).build();
					break;
				}
			}
		}
		
		return response;
	}

	@POST
	@Path("/copyProfile")
	@RequiresXsrfCheck
	public Response copyProfile(final @QueryParam("profileId") String profileId, @QueryParam("atl_token") final String atlToken) {
		// Copies the profile through the active objects service. If the original is a group
		// default with a non-empty key, the copy becomes the default of a new group and every
		// member of the original group is copied into it too.
		if (!isAuthorized()) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		Response response = Response.notModified().build();
		
		if(profileId != null){
			try{
				final Integer intProfileId = Integer.parseInt(profileId);
				final JEMHProfileEntity originalProfile = fAos.getProfileById(intProfileId);
				
				if(originalProfile == null){
					LOG.error("Could not find profile to copy with id: " + profileId);
					return response;
				}
				
				final JEMHProfileEntity profileCopyObject = fAos.getCopyOfProfileById(originalProfile, getLoggedInUser());
				
				//do we need to restore profile group information?
				if(originalProfile.isGroupDefault() &&
				   (originalProfile.getGroupKey() != null && !originalProfile.getGroupKey().isEmpty())){
						
					// The new key is the old key with "-copy" appended, e.g. "sales" becomes
					// "sales-copy". Copying that copy again would give "sales-copy-copy".
					final String copiedGroupKey = originalProfile.getGroupKey() + "-copy";	
					profileCopyObject.setGroupDefault(originalProfile.isGroupDefault());
					profileCopyObject.setGroupKey(copiedGroupKey);
					
					fAos.saveJEMHConfigEntity(profileCopyObject, profileCopyObject);
					
					final ProfileGroupHelper pgh = new ProfileGroupHelper(fAos);
					// The group map is keyed by each group's default profile, so looking it up
					// with the original default yields the other members of its group.
					final ProfileGroupHelper.ProfileEntityGroupData mapData = pgh.getGroupedProfileMap();
					final Map<JEMHProfileEntity, List<JEMHProfileEntity>> groupMap = mapData.getGroupEntitiesMap();
					
					if(groupMap != null){
						final List<JEMHProfileEntity> orgMembers = groupMap.get(originalProfile);
						
						if(orgMembers != null){
							for(final JEMHProfileEntity anOriginalGroupMemberEntity : orgMembers){
								final JEMHProfileEntity aCopyEntity = fAos.getCopyOfProfileById(anOriginalGroupMemberEntity, getLoggedInUser());
								
								aCopyEntity.setGroupKey(copiedGroupKey);
								fAos.saveJEMHConfigEntity(aCopyEntity, aCopyEntity);
							}
						}
					}
				}
				
				response = Response.ok().build();
			}
			catch(final NumberFormatException numberFormatException){
				// Both parse failures and the serialization exceptions raised while copying are
				// only logged, and the answer stays 304.
				LOG.error("NumberFormatException when attempting to convert Profile Id to integer. Profile id: " + profileId, numberFormatException.getLocalizedMessage());
			}
			catch (ProfileVersionMismatchException pvme) {
				LOG.error("Version problem serializing/de-serializing profile during restoration. Error: " + pvme.getLocalizedMessage());
			}
			catch (JAXBException je) {
		        LOG.error("Failed to export DirectiveSet. Error: " + je.getLocalizedMessage());
		    }
		}
		
		return response;
	}

	@POST
	@Path("/deleteProfile")
	@RequiresXsrfCheck
	public Response deleteProfile(final @QueryParam("profileId") String profileId, @QueryParam("atl_token") final String atlToken){
		// Deletes the profile only when no mail handler names it in its params; if any does, the
		// profile is kept and a message in the log tells the admin to remove the handler first.
		if (!isAuthorized()) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		Response response = Response.notModified().build();
		
		if(profileId != null){
			try{
				final int intProfileId = Integer.parseInt(profileId);
				// The cache entry for this id is evicted before the lookup and the handler check,
				// so it is also gone when the profile turns out to be missing or still in use.
				fJemhCacheManager.deleteProfileFromCache(intProfileId);
				final JEMHProfileEntity profile = fAos.getProfileById(intProfileId);
				
				if(profile != null){
					final List<JiraServiceContainer> containers = getHandlersForProfile(intProfileId);
					
					if(containers.isEmpty()){
						// The audit record holds only a before snapshot, taken while the entity
						// still exists.
						if(fProfileAuditingService.isProfileAuditingEnabled()){
							final ProfileAuditTracker auditTracker = new ProfileAuditTracker();
							
							auditTracker.setProfileId(intProfileId);
							auditTracker.setProfileXmlBeforeUpdate(fProfileExporter.exportForDiff(profile));
							fProfileAuditingService.auditProfileDeletion(auditTracker);
						}
						
						fJemhCacheManager.deleteProfileFromCache(profile.getID());
						fAos.delete(profile);
						
						response = Response.ok().build();
					}
					else{
						LOG.error("Delete failed as the Profile is referenced by an existing Inbound Mail Handler.  Remove the handler from Jira Admin > Incoming Mail Servers");
					}
				}
				else{
					LOG.error("Could not find profile to delete");
				}
			}
			catch(final NumberFormatException nfe){
				LOG.error("NumberFormatException when attempting to parse profile id for deletion");
			} 
			catch (ObjectConfigurationException e) {
				LOG.error("ObjectConfigurationException when attempting to delete profile");
			} catch (JAXBException je) {
				LOG.error("JAXBException when attempting to audit profile before deletion");
			}
		}
		
		return response;
	}
	
	/** 
	 * This method takes the xml file to be imported as a parameter and parses it with the help of xml tags
	 * Once parsed, it populates the profile object from the ProfileBean object(populated from the xml)
	 * or in case of group update iterates and populates all profiles objects from the ProfileGroupBean 
	 * and finally commits the data changes 
	 * @param file
	 */
	@SuppressWarnings("resource")
	@POST
	@Path("/updateFromXML")
	@RequiresXsrfCheck
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response updateFromXML(@FormDataParam("file") InputStream file, 
								  @QueryParam("fileName") String fileName, 
								  @QueryParam("profileId") final String profileId,
								  @QueryParam("atl_token") final String atlToken) {
		
		// Replaces an existing profile, or every profile of a group, with the contents of uploaded
		// XML. The same extension and size checks as import apply, but no Jira fix-ups are run.
		if (!isAuthorized()) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		Response response = Response.notModified().build();
		
		try{
			// A null or non-numeric profileId throws NumberFormatException here, before the upload
			// is read; it is logged and the answer is 304.
			final int intProfileId = Integer.parseInt(profileId);
		
			boolean allowUpdate = false;
		
			if(fileName != null){
				final String fileExtension = FilenameUtils.getExtension(fileName);
				allowUpdate = fileExtension.equalsIgnoreCase(XML_EXTENSION) || fileExtension.equalsIgnoreCase(TXT_EXTENSION);			
			}
		
			if(file != null && allowUpdate){
				final byte[] profileBytes = IOUtils.toByteArray(file);
				
				if(profileBytes != null && profileBytes.length < MAX_PROFILE_XML_SIZE){
					final String profileStr = new String(profileBytes, StandardCharsets.UTF_8);
		
					try {
						// The same substring test as import decides between parsing a group and
						// parsing a single profile.
						if(profileStr.contains(PROFILE_GROUP_TAG)){
							final ProfileGroupBean profileGroupBean = fProfileExporter.buildProfileGroup(profileStr);  
							response = updateProfile(intProfileId, null, profileGroupBean, fProfileExporter);
							
						} else {
							final ProfileBean profileBean = fProfileExporter.buildProfileBean(profileStr);
							response = updateProfile(intProfileId, profileBean, null, fProfileExporter);
						}
					} catch (JAXBException e) {
						LOG.error("Profile update failed; exception: " + e + " | Please consult JEMH logs for more info");
					}
				} else {
					final String errorMsg = "The file chosen exceeds the max Profile import limit of 10 Megabytes";
					LOG.error(errorMsg);					
					return Response.notModified(errorMsg).build();
				}
			} else {
				final String errorMsg = "Either the import file was null or did not have the extension of xml or txt";
				LOG.error(errorMsg);  
				return Response.notModified(errorMsg).build();
			}
		}
		catch(final NumberFormatException numberFormatException){
			LOG.error("NumberFormatException when attempting to convert Profile Id to integer. Profile id: " + profileId, numberFormatException.getLocalizedMessage());
		}
		catch (IOException ioe) {
			LOG.error("IOException during Profile import: " + ioe.getLocalizedMessage(), ioe);
		} catch(Exception e) {
			LOG.error("Unhandled Exception during Profile import: " + e.getLocalizedMessage(), e);
		} 

		return response;
	}
	
	/**
	 * Takes the profileBean or profileGroupBean and uses the profile id of the currently viewed
	 * profile to search and locate the corresponding profile from with either above, as appropriate. 
	 * The located profile is updated with the new values and then committed.
	 * 
	 * @param profileToUpdateId of the currently visible profile.
	 * @param profileBean containing details of the single profile exported. May be null.
	 * @param profileGroupBean This will have all profiles exported from a group. May be null
	 * @param exporter 
	 * @throws JAXBException 
	 */
	private Response updateProfile(final int profileToUpdateId, final ProfileBean profileBean, final ProfileGroupBean profileGroupBean, final ProfileExporter exporter) throws JAXBException {
		// Applies the parsed XML only when it matches the profile being viewed; otherwise it
		// returns 304 and logs the reason at debug level.
		ProfileAuditTracker profileAuditTracker = null;
		JEMHProfileEntity profileBefore;
		JEMHProfileEntity profileAfter;
		String errorMessage = "";
		
		if(fProfileAuditingService.isProfileAuditingEnabled()){
			profileAuditTracker = new ProfileAuditTracker();
		}
		
		boolean profileUpdated = false;
		
		if(profileBean == null) { 
			fAos.getProfileById(profileToUpdateId);
			final List<ProfileBean> profiles = profileGroupBean.getProfiles();
			
			for(ProfileBean prof : profiles){
				// For a group file, the viewed profile must be listed in it as the group default;
				// only then is every profile in the file updated, each matched to a stored profile
				// by its own id. If the viewed id is absent or not the default, nothing changes.
				if(profileToUpdateId == prof.getProfileId() && prof.isGroupDefault()){
					for(ProfileBean profile : profiles){
						profileUpdated = true;
						profileBefore = fAos.getProfileById(profile.getProfileId());
						
						if(profileAuditTracker != null){
							// A single tracker is reused for each profile in the group: its id and
							// both snapshots are overwritten on each pass, and an audit entry is
							// written before moving on.
							profileAuditTracker.setProfileId(profileBefore.getID());
    	    				profileAuditTracker.setProfileXmlBeforeUpdate(exporter.exportForDiff(profileBefore));
						}
						
						// updateProfile is given a fresh fix bean each time, which the importer
						// receives with its default settings.
						fProfileImporter.updateProfile(profile, new ProfileImportFixBean());		
						profileAfter = fAos.getProfileById(profile.getProfileId());
						// The revision is raised after the importer's write, on the entity read
						// back from the store, e.g. a profile at revision 2 ends at 3.
						profileAfter.setRevision(profileAfter.getRevision() + 1);
						profileAfter.save();
						
						if(profileAuditTracker != null){
							profileAuditTracker.setProfileXmlAfterUpdate(exporter.exportForDiff(profileAfter));
							fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
						}
					}
					
					break;
				}
			}
		} 
		else if(profileToUpdateId == profileBean.getProfileId()){
			profileUpdated = true;
			profileBefore = fAos.getProfileById(profileBean.getProfileId());
			
			if(profileAuditTracker != null){
				profileAuditTracker.setProfileId(profileBefore.getID());
				profileAuditTracker.setProfileXmlBeforeUpdate(exporter.exportForDiff(profileBefore));
			}
			
			fProfileImporter.updateProfile(profileBean, new ProfileImportFixBean());	
			profileAfter = fAos.getProfileById(profileBean.getProfileId());
			profileAfter.setRevision(profileAfter.getRevision() + 1);
			profileAfter.save();
			
			if(profileAuditTracker != null){
				profileAuditTracker.setProfileXmlAfterUpdate(exporter.exportForDiff(profileAfter));
				fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
			}
		}
		else {
			errorMessage = "Profile id does not match the profile id from within the uploaded xml file";
		}
		
		Response response;
		
		// The group branch may find no match and update nothing, and then errorMessage stays "",
		// so the debug line is empty.
		if(profileUpdated){
			response = Response.ok().build();
		}
		else{
			response = Response.notModified().build();
			LOG.debug(errorMessage);
		}
		
		return response;
	}

}
