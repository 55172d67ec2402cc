package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHImportExportHelper;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIStaticResourceBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * This action manages the Static Resources tab
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHStaticResources extends JEMHTab {
	private static final Logger LOG = Logger.getLogger(JEMHStaticResources.class);

	/**
	 * The "user-friendly" keyword used in the filter whenever global
	 * resources are requested.
	 */
	private static final String US_SYSTEM_US = "_SYSTEM_";

	/**
	 * The "user-friendly" keyword used in the filter whenever all
	 * resources are requested.
	 */
	private static final String US_ALL_US = "_ALL_";

	/**
	 * The "user-friendly" keyword used in the filter whenever
	 * relationships between entities and projects are (potentially)
	 * broken.
	 */
	private static final String US_ORPHAN_US = "_ORPHAN_";

	/**
	 * The key of the HttpSession Bean used to store project filtering
	 * preferences
	 */
	private static final String JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT = "JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT";

	/**
	 * The content type used if no content type is found
	 */
	private static final String APPLICATION_OCTET = "application/octet-stream";

	/**
	 * Redirect for this page
	 */
	private static final String STATICRESOURCES_REDIRECT = "/secure/admin/jemh/JEMHStaticResources.jspa";

	/**
	 * Redirect used after resource upload, update and delete
	 */
	private static final String ADMIN_STATICRESOURCES_REDIRECT = "/secure/admin/JEMHStaticResources.jspa";

	/**
	 * The import/export helper
	 */
	private final transient IJEMHImportExportHelper fImpExpHelper;

	/**
	 * The static resource database access
	 */
	private final transient IJEMHActiveObjectService fAo;

	/**
	 * The static resource file IO access
	 */
	private final transient JEMHDataService fJemhDataService;
	
	/**
	 * The project manager
	 */
	private final transient ProjectManager fProjectManager;

	/**
	 * The current SRE clicked
	 */
	private Integer fId;

	/**
	 * The selected project
	 */
	private transient Project fProject = null;

	/**
	 * The uploaded attachment ContentType
	 */
	private String fContentType;

	/**
	 * The uploaded attachment filename
	 */
	private String fFileName;

	/**
	 * The image height (if attachment is an image file)
	 */
	private int fImgHeight = 0;

	/**
	 * The image width (if attachment is an image file)
	 */
	private int fImgWidth = 0;

	/**
	 * The descriptive text for this attachment
	 */
	private String fDescription;

	/**
	 * True if this SRE is editable
	 */
	private boolean fEditMode;

	/**
	 * The current filter
	 */
	private String[] fFilterByProjectKeys;

	/**
	 * True if user is trying to perform an import
	 */
	private boolean fIsImportAction;

	/**
	 * Instantiate a JEMHStaticResource.
	 * @param componentAccessor the JIRA static accessor
	 * @param jemhDataService the static resource file IO access
	 * @param ao the static resource database access
	 * @param jiraService the JIRA data accessor
	 * @param pluginLicenseManager the plugin license manager
	 * @param resourceBundleAccessor the resource bundle message source
	 * @param velocityManager the velocity manager
	 */
	public JEMHStaticResources(final JiraStaticAccessor componentAccessor, 
			final JEMHDataService jemhDataService, 
			final IJEMHActiveObjectService ao, 
			final JiraDataAccessor jiraService,
			final @ComponentImport PluginLicenseManager pluginLicenseManager, 
			final ResourceBundleMessageSourceExtension resourceBundleAccessor,
			final IJEMHVelocityManager velocityManager) {
		super(componentAccessor, jemhDataService, ao, jiraService, pluginLicenseManager, resourceBundleAccessor, velocityManager);		
		this.fAo = ao;
		this.fJemhDataService = jemhDataService;
		// The project manager is taken from ComponentAccessor rather than from the constructor
		// arguments.
		this.fProjectManager = ComponentAccessor.getProjectManager();


		// The helper is built per action instance from the injected services, not injected itself.
		this.fImpExpHelper = new ImportExportHelper(ao, jemhDataService, jiraService, pluginLicenseManager, velocityManager);
	}

	@Override
	public String getTabClassAddition(final String tabId) {
		String ret = "";
		// The tab is only highlighted when support is enabled.
		if (isSupportEnabled()) {
			if (tabId.equals("staticresources")) {
				ret = "aui-nav-selected";
			}
		}
		return ret;
	}
	
	/**
	 * Returns the resources matching the current project filter, or all
	 * resources if no filter is set
	 */
	public UIStaticResourceBean[] getFilteredResources() {
		// A null result, rather than an empty array, means "nothing matched"; an empty filter
		// selection also yields null.
		UIStaticResourceBean[] ret = null;
		final String[] currentFilter = getFilterByProjectVal();
		if (currentFilter != null) {
			final List<UIStaticResourceBean> staticResourceCollector = new ArrayList<>();
			for (int i = 0; i < currentFilter.length; i++) {
				// _ALL_ anywhere in the filter overrides every other selected key and returns
				// every resource.
				if (currentFilter[i].equals(US_ALL_US)) {
					for (JEMHStaticResourceEntity aStaticResource : fAo.getAllStaticResources()) {
						staticResourceCollector.add(new UIStaticResourceBean(aStaticResource));
					}
					ret = new UIStaticResourceBean[staticResourceCollector.size()];
					staticResourceCollector.toArray(ret);
					break;
				}
			}
		} else {
			final List<UIStaticResourceBean> staticResourceCollector = new ArrayList<>();
			for (JEMHStaticResourceEntity aStaticResource : fAo.getAllStaticResources()) {
				staticResourceCollector.add(new UIStaticResourceBean(aStaticResource));
			}
			ret = new UIStaticResourceBean[staticResourceCollector.size()];
			staticResourceCollector.toArray(ret);
		}

		// Only reached when a filter is stored without _ALL_, so currentFilter is non-null here.
		if (ret == null) {
			final List<UIStaticResourceBean> results = new ArrayList<>();
			for (final String key: currentFilter) {
				// Keys wrapped in underscores are keywords; an unrecognised keyword adds nothing
				// and is not looked up as a project.
				if (key.startsWith("_") && key.endsWith("_")) {
					if (key.equals(US_SYSTEM_US)) {
						final JEMHStaticResourceEntity[] globalResources = fAo.getGlobalStaticResources();
						if (globalResources != null) {
							for(JEMHStaticResourceEntity aGlobalResource : globalResources) {
								results.add(new UIStaticResourceBean(aGlobalResource));										
							}
						}
					} else if (key.equals(US_ORPHAN_US)) {
						// The lookup is exact and case-sensitive, so an entity holding "abc"
						// counts as an orphan when the project key is "ABC", even though the
						// project lookups below ignore case.
						final Set<String> existingProjectKeySet = new HashSet<>();

						final List<Project> projects = fProjectManager.getProjects();
						for (Project project : projects) {
							existingProjectKeySet.add(project.getKey());	
						}
						
						final JEMHStaticResourceEntity[] all = fAo.getAllProjectStaticResources();
						for(int j = 0; j < all.length; j++) {
							String entityProject = all[j].getProject();
							// Global resources have no project key, so they are never reported as
							// orphans.
							if (entityProject != null) {
								if(!existingProjectKeySet.contains(entityProject)) {
									LOG.debug("Found orphan #"+all[j].getID()+" (Entity relating a project that is not present or has a mismatching key)");
									results.add(new UIStaticResourceBean(all[j]));
								}
							}
						}						
					}								
				} else {
					// Plain keys are matched case-insensitively; a key with no project is logged
					// and skipped, so the other keys still contribute.
					Project p = fProjectManager.getProjectObjByKeyIgnoreCase(key);
					if (p != null) {
						final JEMHStaticResourceEntity[] projectResources = fAo.getProjectStaticResources(p);
						if (projectResources != null) {
							for(JEMHStaticResourceEntity aProjectResource : projectResources) {
								results.add(new UIStaticResourceBean(aProjectResource));										
							}
						}
					} else {
						LOG.error("Unable to locate project by key [" + key + "]");
					}
				}
			}
			// The same resource can be added twice when several keys match it, for example a
			// project key together with _ORPHAN_.
			if (!results.isEmpty()) {
				ret = new UIStaticResourceBean[results.size()];
				results.toArray(ret);
			}
		}
		return ret;
	}

	/**
	 * Returns the first uploaded file of the multipart request, recording its
	 * filename and content type
	 */
	private File getUploadedFile() {
		// Only the first non-null uploaded file is used. Its name and content type overwrite any
		// values set through setFilename and setContentType. Returns null when the request is not
		// multipart or carries no file.
		File file = null;
		final MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
		if (mprw != null) {
			final Enumeration<String> fileNames = mprw.getFileNames();
			while (fileNames.hasMoreElements()) {
				final String fileName = fileNames.nextElement();
				file = mprw.getFile(fileName);
				if (file != null) {
					LOG.info("Resource File is currently: " + file.getAbsolutePath() + " : underlyingFileName=" + fileName);
					fFileName = mprw.getFilesystemName(fileName);
					fContentType = mprw.getContentType(fileName);
					if (fContentType == null) {
						fContentType = APPLICATION_OCTET;
					}
					break;
				}
			}
		}
		return file;
	}

	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	/** Upload the specified resource */
	public String doUploadResource() throws Exception {
		String ret = null;
		if (!testForRedirect()) {
			// handle file upload
			File file = getUploadedFile();
			// Missing, unreadable and zero-length uploads are rejected and no entity is created.
			if (file != null && file.exists() && file.isFile() && file.canRead() && file.length() > 0) {
				final byte[] data = Files.readAllBytes(file.toPath());
				// The entity must be created first, because its generated ID names the file that
				// stores the bytes.
				final JEMHStaticResourceEntity entity = fAo.createStaticResource(
						fProject,
						fContentType,
						fFileName,
						data.length,
						fImgWidth,
						fImgHeight,
						fDescription
						);
				// Use entity ID to write the data to a file for persistence
				fJemhDataService.createStaticResourceFile(fProject, entity.getID(), data);
				// The redirect writes the response, so null is returned and no view is rendered.
				getRedirect(ADMIN_STATICRESOURCES_REDIRECT);			
			} else {
				if (file != null) {
					LOG.error("Provided file ["+file.getName()+"]for Static Resource upload could not be uploaded");
				} else {
					LOG.error("Provided file for Static Resource upload was null");					
				}
				getRedirect(ADMIN_STATICRESOURCES_REDIRECT);
				ret = ERROR;
			}
		}
		return ret;
	}

	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	/** Update the specified resource */
	public String doUpdateResource() throws Exception {
		String ret = null;
		if (!testForRedirect()) {
			try {
				JEMHStaticResourceEntity entity = fAo.getStaticResourceEntity(fId);
				if (entity != null) {
					// Captured before setProject below, because the move and delete need the
					// original location.
					String oldProjectKey = entity.getProject();
					entity.setDescription(fDescription);

					// check for reassignment to another project
					boolean projectChanged = isProjectChanged((entity.getProject()), (fProject != null ? fProject.getKey() : null));

					File file = getUploadedFile();
					boolean usableUpload = file != null && file.exists() && file.isFile() && file.canRead() && file.length() > 0;
					if (projectChanged) {
						LOG.debug("Project changed, moving StaticResource from [" + (oldProjectKey != null ? oldProjectKey : "global") + "] to [" + (fProject != null ? fProject.getKey() : "global") + "]");
						if (!usableUpload) {
							fJemhDataService.moveStaticResource(entity.getID(), oldProjectKey, fProject != null ? fProject.getKey() : null);
						} else {
							// The file upload also does the move, so we manually delete the one on the originating project.
							Project p = fProjectManager.getProjectObjByKeyIgnoreCase(entity.getProject());
							fJemhDataService.deleteStaticResourceFile(p, entity.getID());
						}
						entity.setProject((fProject != null ? fProject.getKey() : null));
					}

					// check for file change
					if (file != null) {
						// An empty or unreadable replacement keeps the stored bytes and size. The
						// content type and filename below are still taken from the upload.
						if (usableUpload) {
							final byte[] data = Files.readAllBytes(file.toPath());
							entity.setFilesize(data.length);
							fJemhDataService.createStaticResourceFile(fProject, entity.getID(), data);
						}
						if (fContentType != null) {
							entity.setContentType(fContentType);
						}
						if (fFileName != null) {
							entity.setFilename(fFileName);
						}
					}

					// check for image rendering dimension change
					if (fContentType != null && fContentType.toLowerCase().startsWith("image")) {
						if (fImgHeight > 0) {
							entity.setImgRenderHeight(fImgHeight);
						} else {
							entity.setImgRenderHeight(0);
						}
						if (fImgWidth > 0) {
							entity.setImgRenderWidth(fImgWidth);
						} else {
							entity.setImgRenderWidth(0);
						}
					} else {
						entity.setImgRenderHeight(0);
						entity.setImgRenderWidth(0);
					}
					entity.setUpdated(new Timestamp(System.currentTimeMillis()));
					entity.setUpdatedBy(getLoggedInUser().getKey());

					// Nothing is persisted until this save, so an IOException from the file move,
					// delete or write above leaves the database row unchanged.
					entity.save();
					getRedirect(ADMIN_STATICRESOURCES_REDIRECT);
				}
			} catch (IOException e) {
				// Returning "success" re-renders the page with the error message instead of
				// redirecting.
				addErrorMessage("Unable to move underlying Static Resource file: " + e.getLocalizedMessage());
				ret = "success";
			}
		}
		return ret;
	}

	/**
	 * Tests to see if two project keys are different to determine if the project on a static
	 * resource has been changed.
	 * @param keyA The first key, which may be null.
	 * @param keyB The RHS key, which may be null.
	 * @return boolean True if projects differ.
	 */
	private boolean isProjectChanged(String keyA, String keyB) {
		// Two nulls (both global) are unchanged; null against a key is a change. The comparison is
		// case-sensitive, so "ABC" against "abc" is a change.
		boolean changed = false;
		if (keyA != null) {
			if (keyB != null) {
				changed = (keyA.compareTo(keyB) != 0);
			} else {
				changed = true;
			}
		} else {
			if (keyB != null) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Perform an 'edit' on the specified resource
	 */
	@SupportedMethods(RequestMethod.GET)
	public String doEdit() {
		String ret = null;
		if (!testForRedirect()) {
			fEditMode = true;
			ret = "success";
		}
		return ret;
	}

	/**
	 * Delete the specified resource from the system
	 */
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doDelete() throws Exception {
		String ret = null;
		if (!testForRedirect()) {
			// The entity is looked up through getEntity(), so fId must already be bound from the
			// request.
			JEMHStaticResourceEntity sre = fAo.getStaticResourceEntity(getEntity().getID());			

			// The project is resolved before the database row is deleted, while the entity's
			// project key can still be read; a null project addresses the global location.
			Project p = null;
			if(sre.getProject() != null) {
				p = getProjectManager().getProjectObjByKeyIgnoreCase(sre.getProject());
			}
			try {

				LOG.debug("Deleting db entity for static resource "+sre.getID());
				// The database row is removed before the file. A failure in the file delete is
				// logged and returns ERROR, but the row is already gone.
				fAo.delete(sre);

				LOG.debug("Deleting raw file for static resource "+sre.getID()+" : "+sre.getFilename());
				fJemhDataService.deleteStaticResourceFile(p, sre.getID());		        

				getRedirect(ADMIN_STATICRESOURCES_REDIRECT);
			} catch(Exception e) {
				LOG.error("Failed to delete static resource entity #"+fId+" : "+e.getMessage(), e);
				ret = ERROR;
			}
		}
		return ret;
	}


	/**
	 * Download the specified resource from the system
	 */
	@SupportedMethods(RequestMethod.GET)
	public String doDownload() throws Exception {
		LOG.info("doDownload()");
		String ret = null;
		// Without an id or a matching entity nothing is written and null is returned.
		if (!testForRedirect() && fId != null) {
			JEMHStaticResourceEntity sre = fAo.getStaticResourceEntity(fId);
			if (sre != null) {
				Project p = null;
				if (sre.getProject() != null) {
					p = fProjectManager.getProjectObjByKeyIgnoreCase(sre.getProject());
				}
				byte[] data = fJemhDataService.getStaticResourceData(p, sre.getID());
				if (data != null) {
					try {
						HttpServletResponse response = getResponse();
						// The filename is URL-encoded, so "my file.png" is sent as "my+file.png".
						response.setHeader("Content-Disposition", "Attachment;filename=" + URLEncoder.encode(sre.getFilename(), "UTF-8"));
						response.setContentType(sre.getContentType());
						// The length comes from the stored filesize, not from data.length, so both
						// must agree for the download to be complete.
						response.setContentLength(sre.getFilesize());
						OutputStream os = response.getOutputStream();
						os.write(data);
						os.flush();
					} catch (IOException ioe) {
						LOG.error("IOException - Unable to download resource: " + ioe.getLocalizedMessage(), ioe);
						addError("download", "Unable to download.  The associated email for this event can't be loaded: " + ioe.getLocalizedMessage());
						ret = "success";
					}
				} else {
					LOG.error("Data not found for StaticResource: " + fId);
				}
			}
		}
		// Null after a successful write, because the body is already in the response and no view
		// should follow.
		return ret;
	}

	@SupportedMethods(RequestMethod.POST)
	/** 
	 * Update the filter settings to reflect the expressed chosen project-keys.
	 * If the keys are null, the filter is cleared.  If the keys contain specal
	 * keywords, then various subsets of data will be included.
	 */
	public String doUpdateFilter() throws Exception {
		if (!testForRedirect()) {
			// Posted keys were already stored in the session by setFilterByProject during
			// parameter binding; only the "no keys" case has to be cleared here.
			if (fFilterByProjectKeys == null) {
				getRequest().getSession().setAttribute(JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT, null);
			}
			getRedirect(STATICRESOURCES_REDIRECT);
		}
		return null;    	    	
	}

	/**
	 * Sets the filter to view resources by the specified project
	 */
	public void setFilterByProject(final String[] projectKeys) {
		fFilterByProjectKeys = projectKeys;
		// Stored in the HTTP session, so the filter persists across requests until it is cleared
		// by doUpdateFilter.
		getRequest().getSession().setAttribute(JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT, fFilterByProjectKeys);
	}

	/**
	 * Returns the current filter value
	 */
	public String[] getFilterByProjectVal() {
		return (String[])getRequest().getSession().getAttribute(JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT);
	}
	
	/**
	 * Returns the bean for the current SRE
	 */
	public UIStaticResourceBean getEntity() {
		return new UIStaticResourceBean(fAo.getStaticResourceEntity(fId));
	}

	/**
	 * @return boolean true if the clicked resource is in edit mode
	 */
	public boolean isEditMode() {
		return fEditMode;
	}

	/**
	 * Sets the id number
	 */
	public void setId(final String id) {
		// A non-numeric id throws NumberFormatException.
		fId = Integer.valueOf(id);
	}

	/**
	 * @return boolean true if a clicked resource is an image type 
	 */
	public boolean isImage(UIStaticResourceBean sre) {
		boolean isImage = false;
		if (sre != null) {
			isImage = (sre.getContentType() != null && sre.getContentType().toLowerCase().startsWith("image"));
		}
		return isImage;
	}

	/**
	 * @return the formatted file length
	 */
	@HtmlSafe
	public String getFormattedLength(int filesize) {
		String filesizeStr = null;
		// Binary units, two decimals: 1023 gives "1023 bytes", 1536 gives "1.50 Kb", 1048576 gives
		// "1.00 Mb".
		if (filesize < 1024) {
			filesizeStr = filesize + " bytes";
		} else if (filesize < 1048576) {
			final DecimalFormat df = new DecimalFormat("#0.00");
			filesizeStr = df.format(((double) filesize) / 1024.0) + " Kb";
		} else {
			final DecimalFormat df = new DecimalFormat("#0.00");
			filesizeStr = df.format(((double) filesize) / 1048576.0) + " Mb";
		}
		return filesizeStr;
	}

	/**
	 * @param sre the entity for which a base64 encoded byte array will be obtained from disk
	 * @return the input-stream embeddable base64 string
	 */
	@HtmlSafe
	public String getInlineData(JEMHStaticResourceEntity sre) {
		return fJemhDataService.getInlineData(sre);
	}

	/**
	 * Sets the selected project
	 */
	public void setProject(final String key) {
		final String str = getNulled(key);
		// A key that getNulled turns into null leaves fProject null, which means global. A key
		// with no matching project also ends as null.
		if (str != null) {
			fProject = getProjectManager().getProjectObjByKeyIgnoreCase(key);			
		}
	}

	/**
	 * Sets the rendering height
	 */
	public void setImgHeight(final String height) {
		final String str = getNulled(height);
		if (str != null) {
			try {
				// On a bad value the previous dimension (0 by default) is kept and an error
				// message is recorded.
				fImgHeight = Integer.parseInt(height);
			} catch (NumberFormatException nfe) {
				addErrorMessage("Height is not a valid integer ["+height+"] : "+nfe.getLocalizedMessage());
			}
		}
	}

	/**
	 * Sets the rendering width
	 */
	public void setImgWidth(final String width) {
		final String str = getNulled(width);
		if (str != null) {
			try {
				// On a bad value the previous dimension (0 by default) is kept and an error
				// message is recorded.
				fImgWidth = Integer.parseInt(width);
			} catch (NumberFormatException nfe) {
				addErrorMessage("Width is not a valid integer ["+width+"] : "+nfe.getLocalizedMessage());
			}
		}
	}

	/**
	 * Sets the file descriptive text
	 */
	public void setFileDescription(final String description) {
		fDescription = getNulled(description);
	}

	/**
	 * Sets the content type of the attached file
	 */
	public void setContentType(final String contentType) {
		fContentType = getNulled(contentType);
	}

	/**
	 * Sets the filename of the attached file
	 */
	public void setFilename(final String filename) {
		fFileName = getNulled(filename);
	}
	
	/** {@inheritDoc} */
	@Override
	public Project getProjectByKey(final String key) {
		return fProjectManager.getProjectObjByKeyIgnoreCase(key);
	}

	/** 
	 * Gets a URI for a project avatar
	 * 
	 * @param key the project key
	 * @return the URI
	 */
	public URI getProjectAvatarUri(final String key) {
		return getJiraDataHelper().getProjectAvatarUri(key);
	}

	/** 
	 * @return true if the import view is requested
	 */
	public boolean isImportAction() {
		return fIsImportAction;
	}

	/** 
	 * Switches the page to import mode when support is enabled
	 * 
	 * @return the string result of what is to be "rendered"
	 */
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doImportAll() {
		if (testForRedirect()) {
			return null;
		}
		// Returns SUCCESS either way; the import view is only switched on when support is enabled.
		if (isSupportEnabled()) {
			fIsImportAction = true;
		}
		return SUCCESS;
	}

	/**
	 * Perform the resource export of all entities
	 * 
	 * @return the string result of what is to be "rendered"
	 */
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doExportAll() throws IOException {
		// false exports all resources; doExportGlobal passes true for global ones only.
		File staticResourceFile = fImpExpHelper.staticResourceExport(false);
		if (staticResourceFile != null) {
			streamStaticResourceExportZip(staticResourceFile);
		} else {
			LOG.error("Failed to export Static Resources");
			getRedirect(STATICRESOURCES_REDIRECT);
		}
		return null;
	}

	/**
	 * Perform the resource export of global entities
	 * 
	 * @return the string result of what is to be "rendered"
	 */
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doExportGlobal() throws IOException {
		// true restricts the export to global resources.
		File staticResourceFile = fImpExpHelper.staticResourceExport(true);
		if (staticResourceFile != null) {
			streamStaticResourceExportZip(staticResourceFile);
		} else {
			LOG.error("Failed to export Static Resources");
			getRedirect(STATICRESOURCES_REDIRECT);			
		}
		return null;
	}

	private void streamStaticResourceExportZip(File staticResourcesZipFile) throws IOException {
		HttpServletResponse response = getResponse();

		if (staticResourcesZipFile != null) {

			String filename = staticResourcesZipFile.getName();

			// Set headers
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			response.setContentType(APPLICATION_OCTET);
			// Math.toIntExact throws ArithmeticException for archives larger than
			// Integer.MAX_VALUE bytes, before anything is streamed.
			response.setContentLength(Math.toIntExact(staticResourcesZipFile.length()));
			response.setStatus(HttpServletResponse.SC_OK);

			try {
				try (OutputStream os = response.getOutputStream()) {
					// Files.copy does not close the stream; the try-with-resources does.
					Files.copy(staticResourcesZipFile.toPath(), os);
					os.flush();				
				}	
			} catch (IOException ioe) {
				LOG.error("Can't export Static Resources due to IOException: " + ioe.getLocalizedMessage(), ioe);			
				getRedirect(STATICRESOURCES_REDIRECT);			
			} finally {
				// Runs whether or not streaming succeeded, so the temporary archive never stays on
				// disk. Files.delete throws if the file is already gone.
				Files.delete(staticResourcesZipFile.toPath());
				// The export can leave an errors.txt in the static resource home; it is removed
				// with the archive so the next export starts without it.
				File errorsFile = new File(fJemhDataService.getStaticResourceHome().getPath(), "errors.txt");
				if (Files.exists(errorsFile.toPath())) {
					Files.delete(errorsFile.toPath());
				}
			}
		}		
	}

}
