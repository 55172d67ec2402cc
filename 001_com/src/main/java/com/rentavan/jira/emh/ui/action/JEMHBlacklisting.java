package com.rentavan.jira.emh.ui.action;

import static com.atlassian.jira.security.request.RequestMethod.GET;
import static com.atlassian.jira.security.request.RequestMethod.POST;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes.JEMHBlacklistingEntityTypes;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHImportExportHelper;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIBlacklistingBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Blacklisting page holding action for item creation/editing along with
 * management of blacklisting functions .
 * 
 *
 */
@SupportedMethods({ GET, POST })
@WebSudoRequired
public class JEMHBlacklisting extends JEMHTab {

	private static final Logger LOG = Logger.getLogger(JEMHBlacklisting.class);
	
	// Session attribute that holds the selected filter keys as a String[]. Because it lives in the
	// session, the selection lasts across requests, and getFilteredResources reads it from there
	// rather than from fFilterByProjectKeys.
	private static final String JEMH_BLACKLISTING_FILTER_BY_PROJECT = "JEMH_BLACKLISTING_FILTER_BY_PROJECT";
	// Filter keys wrapped in underscores are flags, not project keys. getFilteredResources treats
	// any key that starts and ends with "_" as a flag, so an unrecognised flag of that shape
	// matches nothing and is not looked up as a project.
	private static final String US_SYSTEM_US = "_SYSTEM_", 
			US_ALL_US = "_ALL_", 
			US_ORPHAN_US = "_ORPHAN_";
	private static final String BLACKLISTING_REDIRECT = "/secure/admin/JEMHBlacklisting.jspa";
		
	private static final String ERRORS_FILE = "errors.txt";

	private final transient IJEMHActiveObjectService fAo;
	private final transient JEMHDataService fJemhDataService;
	private final transient ProjectManager fProjectManager;
	private final transient JiraDataAccessor fJiraDataAccessor;

	/** Id used for item editing/creation */
	private Integer fId;

	/** Item for individual editing/creation */
	private transient JEMHBlacklistingEntity fBlacklistItemForEdit;

	/** Used for edit flag for blacklist type population */
	private boolean fEditSubject, fEditAtt, fEditAttSize, fEditUrl;

	/** Item properties to be populated via struts */
	private String fSubjectRegexp, fDescription, fFileName;
	private int fFileSize, fIgnoreSize;
	private String fContentType; // TODO Make a stronger type?!
	private List<String> fAllBlacklistHashValues;
	private String[] fFilterByProjectKeys;

	private String fUrlRegexp;

	private String fInvalidValue;
	private boolean fIsImportAction;
	private final transient IJEMHImportExportHelper fImpExpHelper;

	public JEMHBlacklisting(final JiraStaticAccessor accessor, final JEMHDataService dataService, final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
			@ComponentImport final PluginLicenseManager plm, final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, final IJEMHVelocityManager velocityManager)
	{
		super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
		this.fProjectManager = accessor.getProjectManager();
		this.fAo = aos;
		this.fJemhDataService = dataService;
		this.fJiraDataAccessor = jiraDataAccessor;
		this.fImpExpHelper = new ImportExportHelper(aos, dataService, jiraDataAccessor, plm, velocityManager);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rentavan.jira.emh.ui.action.JEMHTab#getTabClassAddition()
	 */
	@Override
	public String getTabClassAddition(final String tabName)
	{
		return isSupportEnabled() ? (tabName.equals("subjectblacklist") ? "aui-nav-selected" : "") : "";
	}
	
	/**
	 * Jimmy any filtered resources
	 * @return an array of filtered blacklist beans
	 */
	public UIBlacklistingBean[] getFilteredResources()
	{
		// With no filter in the session, the global entries are returned, possibly as an empty
		// array. With a filter, the result is null when no key matches anything. Callers must
		// handle both.
		UIBlacklistingBean[] ret = null;
		// Get the current filter which is a String[] with the currently selected project keys
		final String[] currentFilter = getFilterByProjectVal();
		final List<UIBlacklistingBean> entitiesToBean = new ArrayList<>();
		
		// No stored selection means the page shows only the global entries.
		if (currentFilter == null)
		{
			for(final JEMHBlacklistingEntity entity : this.fAo.getGlobalBlacklistEntities())
			{
				entitiesToBean.add(new UIBlacklistingBean(entity));
			}
			
			ret = new UIBlacklistingBean[entitiesToBean.size()];
			entitiesToBean.toArray(ret);
		}
		else
		{		
			for (int i = 0; i < currentFilter.length; i++)
			{
				// "_ALL_" anywhere in the selection overrides every other key. The loop stops so
				// the other keys are not added on top of it.
				if (currentFilter[i].equals(US_ALL_US))
				{
					// Lift and jam all resources without looking any further :)
					for(final JEMHBlacklistingEntity anAllBlacklistedEntity : fAo.getAllBlacklistEntities(null))
					{
						entitiesToBean.add(new UIBlacklistingBean(anAllBlacklistedEntity));
					}
					
					ret = new UIBlacklistingBean[entitiesToBean.size()];
					entitiesToBean.toArray(ret);
					
					break;
				}
			}
			
		}
		// ret is still null only when a filter exists and has no "_ALL_". Results from each key
		// are appended in selection order with no de-duplication across keys.
		if (ret == null)
		{
			final List<UIBlacklistingBean> results = new ArrayList<>(); 
			// If we got to here, the current selected list is made up of project keys and/or any flags 
			if ( currentFilter != null)
			{
				for(final String aKey : currentFilter)
				{
					if(aKey.startsWith("_") && aKey.endsWith("_"))
					{
						if (aKey.equals(US_SYSTEM_US))
						{
							final JEMHBlacklistingEntity[] globalResources = fAo.getGlobalBlacklistEntities();
							if (globalResources != null)
							{
								for(final JEMHBlacklistingEntity aGlobalBlacklistingEntity : fAo.getGlobalBlacklistEntities())
								{
									results.add(new UIBlacklistingBean(aGlobalBlacklistingEntity));
								}
							}
						}
						else if (aKey.equals(US_ORPHAN_US))
						{
							// An entity is an orphan when its project key is not among the current
							// project keys. The match is exact and case-sensitive, so a changed
							// key also counts. Entities with a null project are never orphans.
							final Set<String> existingProjectKeySet = new HashSet<>();
							
							final List<Project> projects = this.fProjectManager.getProjects();
							
							for(final Project aProject : projects)
							{
								existingProjectKeySet.add(aProject.getKey());
							}
							
							final JEMHBlacklistingEntity[] allBlacklistEntities = this.fAo.getAllBlacklistEntities(null);
							
							for(final JEMHBlacklistingEntity aBlacklistingEntity : allBlacklistEntities)
							{
								final String entityProject = aBlacklistingEntity.getProject();
								if(entityProject != null && !existingProjectKeySet.contains(entityProject))
								{
									LOG.debug("Found orphan #"+aBlacklistingEntity.getID()+" (Entity relating a project that is not present or has a mismatching key)");
									results.add(new UIBlacklistingBean(aBlacklistingEntity));
								}
							}
							
						}
					}
					else // Handle rules for the current project key
					{
						// Unlike the orphan check, project keys resolve case-insensitively here. A
						// key with no matching project is logged and adds nothing.
						final Project p = this.fProjectManager.getProjectObjByKeyIgnoreCase(aKey);
						if(p != null)
						{
							final JEMHBlacklistingEntity[] projectBlacklistedEntities = fAo.getAllBlacklistEntities(p);
							
							if(projectBlacklistedEntities != null)
							{
								for(final JEMHBlacklistingEntity aProjectBlacklistedEntity : projectBlacklistedEntities)
								{
									results.add(new UIBlacklistingBean(aProjectBlacklistedEntity));
								}
							}
						}
						else
						{
							LOG.error("Unable to locate project by key ["+aKey+"]");
						}
					}
				}				
			}
			// Now translate the results so far to the array
			if (!results.isEmpty())
			{
				ret = new UIBlacklistingBean[results.size()];
				results.toArray(ret);
			}
		}
		
		return ret;
	}
	
	/**
	 * @return null
	 */
	@SupportedMethods(POST)
	public String doUpdateFilter()
	{
		// If the filter is null then the user has deselected all values
		// A null value is not a valid filter so remove the filter attribute from the session
		if(this.fFilterByProjectKeys == null)
		{
			// The setter stores any non-empty selection, so only the "nothing selected" case needs
			// handling here. Removing the attribute returns the page to the global-only view.
			getRequest().getSession().setAttribute(JEMH_BLACKLISTING_FILTER_BY_PROJECT,null);
		}
		this.getRedirect(BLACKLISTING_REDIRECT);
		return null;
	}
	
	/**
	 * @param projectKeys set the filter type property value onto the session
	 */
	public void setFilterByProject(final String[] projectKeys)
	{
		
		this.fFilterByProjectKeys = projectKeys;
		// The selection is written to the session as soon as the parameter is bound, before any
		// action method runs.
		getRequest().getSession().setAttribute(JEMH_BLACKLISTING_FILTER_BY_PROJECT, fFilterByProjectKeys);
	}
	
	/**
	 * @return the currently set filter for values to included or null if not set
	 */
	public String[] getFilterByProjectVal()
	{
		return (String[]) getRequest().getSession().getAttribute(JEMH_BLACKLISTING_FILTER_BY_PROJECT);
	}
	
	/**
	 * Gets the current Blacklist of subjects as UIBlacklistingBeans
	 * 
	 * @return array of UIBlacklistingBeans of Subject Blacklist items
	 */
	public UIBlacklistingBean[] getBlacklistSubjects()
	{
		UIBlacklistingBean[] ret = null;

		final List<UIBlacklistingBean> results = new ArrayList<>();		
		
		// Returns null rather than an empty array when there are no subject entries.
		for(final JEMHBlacklistingEntity anEntity : fAo.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.subject, null))
		{
			results.add(new UIBlacklistingBean(anEntity));
		}
		
		if (!results.isEmpty())
		{
			ret = new UIBlacklistingBean[results.size()];
			results.toArray(ret);
		}

		return ret;
	}
	
	/**
	 * Gets the current Blacklist of Url items as UIBlacklistingBeans
	 * 
	 * @return array of UIBlacklistingBeans of Url Blacklist items
	 */
	public UIBlacklistingBean[] getBlacklistUrls()
	{
		UIBlacklistingBean[] ret = null;

		final List<UIBlacklistingBean> results = new ArrayList<>();		
		
		for(final JEMHBlacklistingEntity anEntity : fAo.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.url, null))
		{
			results.add(new UIBlacklistingBean(anEntity));
		}
		
		if (!results.isEmpty())
		{
			ret = new UIBlacklistingBean[results.size()];
			results.toArray(ret);
		}

		return ret;
	}
	

	/**
	 * Gets the current Blacklist of attachments by size as UIBlacklistingBeans
	 * 
	 * @return array of UIBlacklistingBeans of Attachment size Blacklist items
	 */
	public UIBlacklistingBean[] getBlacklistAttachmentsBySize() 
	{
		UIBlacklistingBean[] ret = null;

		final List<UIBlacklistingBean> results = new ArrayList<>();		
		
		for(final JEMHBlacklistingEntity aProjectBlacklistedEntity : fAo.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.size, null))
		{
			results.add(new UIBlacklistingBean(aProjectBlacklistedEntity));
		}
		
		if (!results.isEmpty())
		{
			ret = new UIBlacklistingBean[results.size()];
			results.toArray(ret);
		}

		return ret;
	}

	/**
	 * Edit the url registry
	 * @return success for fetching to the edit jsp
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doEditUrlBlacklist()
	{
		this.fBlacklistItemForEdit = this.fAo.getBlacklistEntity(this.fId);
		this.fEditUrl = true;
		return "success";
	}
	
	/**
	 * Edit the blacklist subjects items.
	 * @return success for fetching to the edit jsp
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doEditSubjectBlacklist()
	{
		this.fBlacklistItemForEdit = this.fAo.getBlacklistEntity(this.fId);
		this.fEditSubject = true;
		return "success";
	}

	/**
	 * Edit the attachment registry entry
	 * @return success for fetching to the edit jsp
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doEditAttachmentBlacklistSize()
	{
		this.fBlacklistItemForEdit = this.fAo.getBlacklistEntity(this.fId);
		this.fEditAttSize = true;
		return "success";
	}

	/**
	 * create the subject blacklist entity and opens for edit
	 * @return success or null if redirect is performed
	 * @see #doEditSubjectBlacklist()
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doCreateSubjectBlacklist()
	{
		String ret = null;
		if (!testForRedirect())
		{
			// The entity is saved right away with placeholder values so it gets an ID for the edit
			// form. If the form is abandoned, the placeholder entry stays.
			this.fBlacklistItemForEdit = this.fAo.createBlacklistEntity();
			this.fBlacklistItemForEdit.setSubjectRegexp("changeme");
			this.fBlacklistItemForEdit.setBlacklistType(JEMHBlacklistingEntityTypes.subject.name());
			this.fBlacklistItemForEdit.save();
			this.fId = this.fBlacklistItemForEdit.getID();
			this.fEditSubject = true;
			ret = "success";
		}
		return ret;
	}

	/**
	 * create the URL blacklist entity and opens for edit
	 * @return success or null if redirect is performed
	 * @see #doEditSubjectBlacklist()
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doCreateUrlBlacklist()
	{
		String ret = null;
		if (!testForRedirect())
		{
			this.fBlacklistItemForEdit = this.fAo.createBlacklistEntity();
			this.fBlacklistItemForEdit.setUrlRegexp("http://changeme/blah.png");
			this.fBlacklistItemForEdit.setBlacklistType(JEMHBlacklistingEntityTypes.url.name());
			this.fBlacklistItemForEdit.save();
			this.fId = this.fBlacklistItemForEdit.getID();
			this.fEditUrl = true;
			ret = "success";
		}
		return ret;
	}

	/**
	 * create the Attachment size blacklist entity and opens for edit
	 * @return success or null if redirect is performed
	 * @see #doEditSubjectBlacklist()
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doCreateAttBlacklistSize()
	{
		String ret = null;
		if (!testForRedirect())
		{
			this.fBlacklistItemForEdit = this.fAo.createBlacklistEntity();
			// Default size rule: 1024 with "image/png", meant to be edited afterwards.
			this.fBlacklistItemForEdit.setIgnoreBelowSize(1024);
			this.fBlacklistItemForEdit.setContentType("image/png");
			this.fBlacklistItemForEdit.setBlacklistType(JEMHBlacklistingEntityTypes.size.name());
			this.fBlacklistItemForEdit.save();
			this.fId = this.fBlacklistItemForEdit.getID();
			this.fEditAttSize = true;
			ret = "success";
		}
		return ret;
	}

	/**
	 * create the Attachment blacklist entity (file hash based) and opens for edit
	 * @return success or null if redirect is performed
	 * @see #doEditSubjectBlacklist()
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doCreateAttBlacklist()
	{
		String ret = null;
		if (!testForRedirect())
		{
			this.fBlacklistItemForEdit = this.fAo.createBlacklistEntity();
			this.fBlacklistItemForEdit.setBlacklistType(JEMHBlacklistingEntityTypes.fingerprint.name());
			// Placeholder text that stays as the hash until a file is uploaded through
			// doUpdateAtts.
			this.fBlacklistItemForEdit.setAttachmentHash("NONE (yet)");
			this.fBlacklistItemForEdit.save();
			this.fId = this.fBlacklistItemForEdit.getID();
			this.fEditAtt = true;
			ret = "success";
		}
		return ret;
	}

	/**
	 * validate the regex and update the pattern if it compiles or return to
	 * editing with the invalid value
	 * 
	 * @return null
	 */
	@RequiresXsrfCheck
	@SupportedMethods(POST)
	public String doUpdateSubject()
	{
		try
		{
			// The pattern is compiled only to check it. The raw string is what gets stored. On
			// failure the entity is left unchanged, and the rejected text is kept in fInvalidValue
			// so the edit form can show it again.
			Pattern.compile(this.fSubjectRegexp);
		}
		catch(final PatternSyntaxException e)
		{
			addError("subjectRegexp", e.getLocalizedMessage());
			this.fInvalidValue = this.fSubjectRegexp;
			return doEditSubjectBlacklist();
		}
		
		if (!testForRedirect())
		{
			final JEMHBlacklistingEntity e = this.fAo.getBlacklistEntity(this.fId);
			e.setSubjectRegexp(this.fSubjectRegexp);
			e.save();
			this.getRedirect(BLACKLISTING_REDIRECT);
		}
		return null;
	}

	/**
	 * Update the url entry
	 * @return null 
	 */
	@RequiresXsrfCheck
	@SupportedMethods(POST)
	public String doUpdateUrl()
	{
		if (!testForRedirect())
		{
			final JEMHBlacklistingEntity e = this.fAo.getBlacklistEntity(this.fId);
			// The URL pattern is stored as given and is not compiled here.
			e.setUrlRegexp(fUrlRegexp);
			e.save();
			this.getRedirect(BLACKLISTING_REDIRECT);
		}
		return null;
	}

	/**
	 * Download the blacklist image for viewing
	 * @return null
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doDownloadImageThumbnail()
	{
		if (!testForRedirect())
		{
			this.fBlacklistItemForEdit = this.fAo.getBlacklistEntity(this.fId);
			// The stored file is keyed by entity ID. When no bytes exist, nothing is written and
			// null is returned.
			final byte[] data = this.fJemhDataService.getBlacklistFile(fId);

			if (data != null)
			{
				final HttpServletResponse response = getResponse();

				// The file name and content type come from the entity, as recorded when the file
				// was uploaded.
				response.setHeader("Content-Disposition", "attachment; filename=\""+this.fBlacklistItemForEdit.getFilename()+"\"");
				response.setContentType(this.fBlacklistItemForEdit.getContentType());
				response.setContentLength(data.length);
				response.setStatus(HttpServletResponse.SC_OK);

				OutputStream os = null;
				try
				{
					os = response.getOutputStream();
					os.write(data);
					os.flush();
					os.close();
				}
				catch(final IOException e)
				{
					LOG.error(e);
					addError("exportError", "A problem occurred during Blacklisted image download (" + e.getLocalizedMessage()
						+ ") , please check the logs and raise an issue");

					response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
					try
					{
						response.flushBuffer();
					}
					catch(final IOException flushException)
					{
						LOG.error("Exception when trying to return Service Unavailable response", flushException);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Update the Attachment blacklist entry and redirect. 
	 * @return null
	 */
	@RequiresXsrfCheck
	@SupportedMethods(POST)
	public String doUpdateAtts()
	{
		if (!testForRedirect())
		{
			final JEMHBlacklistingEntity e = this.fAo.getBlacklistEntity(this.fId);
			// getHashFromFile must run before the fields below are read. It fills fFileName,
			// fContentType and fFileSize from the upload. If there is no non-empty upload, the
			// hash is null and the entry keeps its stored hash, filename, content type and size.
			final String hash = getHashFromFile();
			e.setDescription(this.fDescription);
			if (hash != null)
			{
				e.setAttachmentHash(hash);
				e.setFilename(this.fFileName);
				e.setContentType(this.fContentType);
				e.setSize(this.fFileSize);
			}
			e.save();
			this.getRedirect(BLACKLISTING_REDIRECT);
		}
		return null;
	}

	/**
	 * Update the Attachment size entry and redirect.
	 * @return null
	 */
	@RequiresXsrfCheck
	@SupportedMethods(POST)
	public String doUpdateAttSize()
	{
		if (!testForRedirect())
		{
			final JEMHBlacklistingEntity e = this.fAo.getBlacklistEntity(this.fId);
			e.setContentType(this.fContentType);
			// fIgnoreSize is 0 when setIgnoreBelowSize received text that is not an integer.
			e.setIgnoreBelowSize(this.fIgnoreSize);
			e.save();
			this.getRedirect(BLACKLISTING_REDIRECT);
		}
		return null;
	}

	/**
	 * Open the zip and store all images on the plugin blacklist zip cache 
	 * @return null
	 */
	@RequiresXsrfCheck
	@SupportedMethods({GET, POST})
	public String doUploadZip()
	{
		if (!testForRedirect())
		{
			// Save the data for the zip images
			createHashesFromZipUpload();
			this.getRedirect(BLACKLISTING_REDIRECT);
		}
		return null;
	}

	private String getHashFromFile()
	{
		String hash = null;
		
		try
		{
			// Only the first uploaded file with non-empty content is used: it is stored and
			// hashed, then the loop stops. Returns null when there is no such file or on
			// IOException.
			final MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();

			if ((mprw != null) && mprw.getFileNames().hasMoreElements())
			{
				byte[] data = null;
				final Enumeration<String> fileNames = mprw.getFileNames();

				if (fileNames.hasMoreElements())
				{
					String fileName;
					File file;
					while (fileNames.hasMoreElements())
					{
						fileName = fileNames.nextElement();
						file = mprw.getFile(fileName);

						
						if (file != null)
						{
							LOG.info("File is currently: " + file.getAbsolutePath() + " : underlyingFileName="
									+ fileName);

							data = Files.readAllBytes(file.toPath());

							if ((data != null) && (data.length > 0))
							{

								this.fFileName = mprw.getFilesystemName(fileName);
								this.fContentType = mprw.getContentType(fileName);
								this.fFileSize = data.length;
								
								// Trim surrounding whitespace from svg content before storing and hashing
								if (this.fContentType != null &&
										(this.fContentType.equalsIgnoreCase("image/svg+xml") || 
										this.fFileName.toLowerCase().endsWith(".svg"))
								)
								{
									String text = new String(data, StandardCharsets.UTF_8);
									text = text.trim();
									data = text.getBytes(StandardCharsets.UTF_8);
								}
								
								// Do attachment:
								this.fJemhDataService.createBlacklistFile(this.fId, data);

								// Also get the hash
								hash = JEMHasher.generateHash(data);

								break;
							}
						}
					}
				}
			}
		}
		catch(final IOException ioe)
		{
			LOG.error("IOException : " + ioe, ioe);
		}

		return hash;
	}
	
	private void createHashesFromZipUpload()
	{
		final MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();

		if ((mprw != null) && mprw.getFileNames().hasMoreElements())
		{
			byte[] data = null;
			final Enumeration<String> fileNames = mprw.getFileNames();

			if (fileNames.hasMoreElements())
			{
				String fileName;
				File file;
				while (fileNames.hasMoreElements())
				{
					fileName = fileNames.nextElement();
					file = mprw.getFile(fileName);

					// Only the upload field named "jemhBlacklistZipUpload" is opened as a zip.
					// Other uploaded fields are ignored.
					if (file != null && fileName.equals("jemhBlacklistZipUpload"))
					{
						LOG.info("File is currently: " + file.getAbsolutePath() + " : underlyingFileName="
								+ fileName);

						try (ZipFile zipFile = new ZipFile(file))
						{
							final Enumeration<? extends ZipEntry> entries = zipFile.entries();
							ZipEntry entry;
							while (entries.hasMoreElements())
							{
								entry = entries.nextElement();
								// Directory entries are skipped. An entry with no bytes creates
								// nothing.
								if (!entry.isDirectory())
								{
									JEMHBlacklistingEntity e = null;
									try (InputStream zis = zipFile.getInputStream(entry))
									{
										data = IOUtils.toByteArray(zis);

										if ((data != null) && (data.length > 0))
										{
											final String hash = JEMHasher.generateHash(data);
											if(!isHashExists(hash))
											{
												// The entity is created first because its ID is the
												// key for the stored file bytes.
												e = this.fAo.createBlacklistEntity();
												// Do attachment and populate:
												this.fJemhDataService.createBlacklistFile(e.getID(), data);
												
												// Set identifying default item metadata 
												e.setDescription("zip uploaded");
												e.setFilename(entry.getName());
												// The content type is guessed from the lower-cased
												// entry name. Unknown extensions give null.
												e.setContentType(getContentType(entry.getName().toLowerCase()));
												// ZipEntry.getSize() returns -1 when the archive
												// does not record a size, and that value is stored
												// as is. data.length holds the number of bytes
												// actually read.
												e.setSize((int)entry.getSize());
												e.setAttachmentHash(hash);
												
												// Set type and save:
												e.setBlacklistType(JEMHBlacklistingEntityTypes.fingerprint.name());
												e.save();
											}
										}
									}
									catch(final Exception e1)
									{
										LOG.error("Failed to create: " + e1.getLocalizedMessage(), e1);
									}
								}
							}
						}
						catch(final Exception e)
						{
							LOG.error("Problem closing entry stream: " + e.getLocalizedMessage(), e);
						}
					}
				}
			}
		}
		
	}
	
	// All fingerprint hashes are loaded once per action instance. Each unseen hash is added to
	// that list. As a result, a zip holding the same file twice creates only one entity.
	private boolean isHashExists(final String hash)
	{
		boolean exists = false; // Assume
		
		if(this.fAllBlacklistHashValues == null) // cached for this action instance
		{
			this.fAllBlacklistHashValues = new ArrayList<>();
			final JEMHBlacklistingEntity[] data = this.fAo.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.fingerprint, null);
			for(final JEMHBlacklistingEntity item : data )
			{
				this.fAllBlacklistHashValues.add(item.getAttachmentHash());
			}
		}
		
		if(this.fAllBlacklistHashValues.contains(hash))
		{
			exists = true;
		}
		else
		{
			this.fAllBlacklistHashValues.add(hash);
		}
		
		return exists;
	}
	
	private String getContentType(final String name)
	{
		String type = null;
		// Only these six extensions are recognised. The caller lower-cases the name first, so
		// ".PNG" also matches.
		if(name.endsWith(".png"))
			type = "image/png";
		else if(name.endsWith(".gif"))
			type = "image/gif";
		else if(name.endsWith(".jpg"))
			type = "image/jpg";
		else if(name.endsWith(".jpeg"))
			type = "image/jpeg";
		else if(name.endsWith(".bmp"))
			type = "image/bmp";
		else if(name.endsWith(".tiff"))
			type = "image/tiff";
		return type;
	}
	

	/**
	 * @return a new UIBlacklistingBean bean for editing/creation of
	 *         JEMHBlacklistingEntity entities
	 */
	public UIBlacklistingBean getBlacklistItemForEdit()
	{
		return new UIBlacklistingBean(this.fBlacklistItemForEdit);
	}

	/**
	 * @param regexp
	 *            the new Subject regexp pattern to set
	 */
	public void setSubjectRegexp(final String regexp)
	{
		this.fSubjectRegexp = regexp;
	}

	/**
	 * @return test for edit state
	 */
	public boolean isEditSubject()
	{
		return this.fEditSubject;
	}

	/**
	 * @return test for edit state
	 */
	public boolean isEditAttachment()
	{
		return this.fEditAtt;
	}

	/**
	 * @return test for edit state
	 */
	public boolean isEditAttSize()
	{
		return this.fEditAttSize;
	}

	/**
	 * @return test for edit state
	 */
	public boolean isEditUrl()
	{
		return this.fEditUrl;
	}

	/**
	 * @param size string to represent a valid integer to set  
	 */
	public void setIgnoreBelowSize(final String size)
	{
		// Unparseable or null input is logged and stored as 0.
		int validInt = 0;
		try
		{
			validInt = Integer.parseInt(size);
		}
		catch(final NumberFormatException nfe)
		{
			LOG.error("Ignore Below Size ["+size+"] is not a valid parseable int: "+nfe.getLocalizedMessage(),nfe);
		}

		this.fIgnoreSize = validInt;
	}

	/**
	 * @param contentType set a new attachment content type for an attachment registry entry
	 */
	public void setContentType(final String contentType)
	{
		this.fContentType = getNulled(contentType);
	}

	/**
	 * @param url of a blacklisted resource to set
	 */
	public void setUrlRegexp(final String url)
	{
		this.fUrlRegexp = getNulled(url);
	}

	/**
	 * delete blacklist item
	 * @return null
	 */
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doDeleteBlacklistItem()
	{
		if (!testForRedirect())
		{
			final JEMHBlacklistingEntity e = this.fAo.getBlacklistEntity(this.fId);
			if (e != null)
			{
				this.fJemhDataService.deleteBlacklistFile(this.fId);
				this.fAo.delete(e);
			}
			this.getRedirect(BLACKLISTING_REDIRECT);
		}
		return null;
	}

	/**
	 * @param id for entity param for struts side 
	 */
	public void setId(final String id)
	{
		// Integer.valueOf throws NumberFormatException for a null or non-numeric id. The exception
		// leaves this setter unhandled.
		this.fId = Integer.valueOf(id);
	}

	/**
	 * @param desc the description to set
	 */
	public void setBlacklistDescription(final String desc)
	{
		this.fDescription = getNulled(desc);
	}

	/**
	 * @param asLong epoch milliseconds as a string
	 * @return the styled time
	 */
	public String getLastSeen(final String asLong)
	{
		// asLong must be decimal epoch milliseconds. Long.valueOf throws NumberFormatException
		// otherwise.
		final Timestamp t = new Timestamp(Long.valueOf(asLong));
		return getStyledTime(t);
	}

	/**
	 * @param asLong epoch milliseconds as a string
	 * @return the time as a GMT string
	 */
	public String getLastSeenTimestamp(final String asLong)
	{
		final Date d = new Date(Long.valueOf(asLong));
		// Date.toGMTString gives a fixed GMT form that does not depend on the user's time zone.
		return d.toGMTString();
	}
	
	/**
	 * @return a test for start of mime "image"
	 */
	public boolean isImage(final String contentType)
	{
		// The prefix check is case-insensitive and has no slash, so any type beginning "image"
		// counts.
		return ((contentType != null) && contentType.toLowerCase().startsWith("image"));
	}
	
	/**
	 * @return test if a file exists
	 */
	public boolean blacklisFileExists(final int id)
	{
		return this.fJemhDataService.isBlacklistFileExists(id); 
	}
	
	/**
	 * @return the name of a JIRA project or null
	 */
	public String getProjectName(final String key)
	{
		String name = null;
		
		if(key != null)
		{
			// This lookup uses the exact key, unlike the case-insensitive lookup used when
			// filtering.
			final Project p = this.fProjectManager.getProjectObjByKey(key);
			if(p != null)
			{
				name = p.getName();
			}
		}
		
		return name;
	}
	
	/**
	 * @return the project avatar url URI or null
	 */
	public URI getProjectAvatarUri(final String key)
	{
		return this.fJiraDataAccessor.getProjectAvatarUri(key);
	}
	
	public String getInvalidValue()
	{
		return fInvalidValue;
	}
	
	public boolean isImportAction()
	{
		return fIsImportAction;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doImportAllBlacklistingSections()
	{
		return importBlacklist();
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doImportBlacklistingBySubject()
	{
		return importBlacklist();
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doImportBlacklistingByAttachmentFingerprint()
	{
		return importBlacklist();
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doImportBlacklistingByAttachmentSize()
	{
		return importBlacklist();
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doImportBlacklistingByUrl()
	{
		return importBlacklist();
	}
	
	private String importBlacklist()
	{
		if (testForRedirect())
		{
			return null;
		}
		
		// All five import actions share this method and set the same flag. The flag is set only
		// when support is enabled.
		if (isSupportEnabled())
		{
			fIsImportAction = true;
		}
		
		return SUCCESS;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doExportAllBlacklistingSections() throws IOException
	{	
		// A null from the helper means nothing is streamed and the response stays empty.
		final File blacklistingZipFile = fImpExpHelper.exportAllBlacklisting();
		if(blacklistingZipFile != null)
		{
			streamBlacklistExportZip(blacklistingZipFile);
		}

		return null;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doExportBlacklistingBySubject() throws IOException
	{
		final File blacklistingZipFile = fImpExpHelper.exportBlacklistingSection(JEMHBlacklistingEntityTypes.subject);
		if(blacklistingZipFile != null)
		{
			streamBlacklistExportZip(blacklistingZipFile);
		}
		return null;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doExportBlacklistingByUrl() throws IOException
	{
		final File blacklistingZipFile = fImpExpHelper.exportBlacklistingSection(JEMHBlacklistingEntityTypes.url);
		if(blacklistingZipFile != null)
		{
			streamBlacklistExportZip(blacklistingZipFile);
		}
		return null;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doExportBlacklistingByAttachmentSize() throws IOException
	{
		final File blacklistingZipFile = fImpExpHelper.exportBlacklistingSection(JEMHBlacklistingEntityTypes.size);
		if(blacklistingZipFile != null)
		{
			streamBlacklistExportZip(blacklistingZipFile);
		}
		return null;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(GET)
	public String doExportBlacklistingByAttachmentFingerprint() throws IOException
	{
		final File blacklistingZipFile = fImpExpHelper.exportBlacklistingSection(JEMHBlacklistingEntityTypes.fingerprint);
		if(blacklistingZipFile != null)
		{
			streamBlacklistExportZip(blacklistingZipFile);
		}
		return null;
	}
	
	private void streamBlacklistExportZip(File blacklistingZipFile) throws IOException
	{
		final HttpServletResponse response = getResponse();
		
		final String filename = blacklistingZipFile.getName(); 
		response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		response.setContentType("application/octet-stream");
		// Math.toIntExact throws ArithmeticException for a file larger than 2,147,483,647 bytes.
		// That happens before anything is written.
		response.setContentLength(Math.toIntExact( blacklistingZipFile.length()));
		response.setStatus(HttpServletResponse.SC_OK);
		
		try (OutputStream os = response.getOutputStream())
		{
			Files.copy(blacklistingZipFile.toPath(), os);
			os.flush();
		}
		catch (IOException e)
		{
			LOG.error("Can't export Blacklist Rules due to IOException: "+e.getLocalizedMessage(),e);
			getRedirect(BLACKLISTING_REDIRECT);
		}
		finally
		{
			// The export zip is a temporary file and is deleted whether or not streaming
			// succeeded. Any errors.txt in the blacklist home directory is removed along with it.
			Files.delete(blacklistingZipFile.toPath());
			
			final File errorsFile = new File(fJemhDataService.getBlacklistHome().getPath(), ERRORS_FILE);
			if(errorsFile.exists())
			{
				Files.delete(errorsFile.toPath());
			}
		}
		
	}

}
