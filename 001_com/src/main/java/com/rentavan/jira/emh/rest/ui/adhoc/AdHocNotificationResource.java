/*
 * Serves the REST endpoints behind the ad hoc email notification screen of a single Jira issue.
 * These cover access checks, per-session upload folders for inserted images and manually attached
 * files, sending the message, saving defaults, ordering template sets, resolving recipient
 * addresses and delegating previews. Most endpoints first resolve the issue by key, answering 204
 * when it is missing, then require browse permission plus the ad hoc display condition for the
 * logged-in user, answering 401 otherwise. Uploads live in a folder keyed by issue key and a UUID
 * session id, and the download URL built at upload time is what downloadAttachment later splits
 * apart. sendMessage turns the form into an AdHocDefaults through getCustomConfig, builds a
 * context map for the message manager, then clones the session folder to the next session id and
 * reindexes the issue.
 */
package com.rentavan.jira.emh.rest.ui.adhoc;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.mail.CssInliner;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.condition.JEMHAdHocNotificationCondition;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.rest.ui.model.AdHocSubmissionStatusBean;
import com.rentavan.jira.emh.rest.ui.templateset.TemplateSetResource;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.IJemhConfigFactory;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.MailQueueUtil;
import com.rentavan.jira.emh.service.NoRecipientsException;
import com.rentavan.jira.emh.service.UnhandledException;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.EnumUtils;
import org.apache.log4j.Logger;

/**
 * The Class AdHocNotificationResource.
 */
@Path("/adhoc")
public class AdHocNotificationResource extends AbstractJEMHResource {
	// Logger
	private static final Logger LOG = Logger.getLogger(AdHocNotificationResource.class);
	// UI defaults
	private static final String ON = "on";
	/**
	 * ON is the value, compared ignoring case, that a form flag must carry to count as set; TRUE
	 * is the value written into the send context for flags such as excludeSubjectPrefix, and
	 * sendMessage also accepts it for the fingerprint flag.
	 */
	private static final String TRUE = "true";
	
	/**
	 * Prefix of the error logged when deleteAttachment or deleteSession catches an IOException
	 * from the data service.
	 */
	private static final String REQUESTED_FILE_NOT_FOUND = "The requested file cannot be located to delete: ";

	/**
	 * reindexIssue sleeps this many seconds, converted to milliseconds, after each failed reindex
	 * attempt.
	 */
	private static final int INDEX_THREAD_WAIT_SECS = 2;
	/**
	 * Upper bound on failed reindex attempts; with the 2 second wait, a reindex that fails every
	 * time spends about 10 seconds sleeping before giving up.
	 */
	private static final int MAX_INDEX_RETRY = 5;	
	
	// Upload folder file names
	public static final String HEADER_PROPERTIES_NAME = "_header.dat";	
	/**
	 * HEADER_PROPERTIES_NAME is appended to a template set id, so set 12 is read from
	 * 12_header.dat in the session folder by sendMessage. ATTACHMENT_PROPERTIES_NAME is a
	 * per-session properties file mapping a content hash to a download URL, so identical inserted
	 * content is stored once.
	 */
	public static final String ATTACHMENT_PROPERTIES_NAME = "attachment.properties";
	
	// Dependencies
	private final IJEMHAdhocMessageManager fAdhocMailManager;
	/**
	 * Several of these are fetched from ComponentAccessor in the constructor rather than taken
	 * from parameters; fData and fJemhDataService hold the same injected data service.
	 */
	private final IssueManager fIssueManager;
	private final AdHocCommentBuilder fCommentBuilder;
	private final DefaultAdHocNotificationConfigManager fConfigManager;
	private final JEMHAdHocNotificationCondition fCondition;
	private final JiraAuthenticationContext fJac;
	private final ProjectManager fProjectManager;
	private final PermissionManager fPermissionManager;
	private final JEMHDataService fJemhDataService;
	private final IJEMHTemplateManager fTemplateManager;
	private final AttachmentManager fAttachmentManager;
	/**
	 * fAos, fPlm, fJda, fData, fContextProvider, fVelocityManager, fMessageMgrUtils,
	 * fScriptEngineManager, fStaticAccessor, fRendererManager, fTemplateIssueFactory, fCssInliner
	 * and fConfigFactory are read only by getTemplateSetResource.
	 */
	private final IJEMHActiveObjectService fAos;
	private final RendererManager fRendererManager;
	private final TemplateIssueFactory fTemplateIssueFactory;
	private final CssInliner fCssInliner;
	private final IJemhConfigFactory fConfigFactory;	
	private final PluginLicenseManager fPlm;
	private final JiraDataAccessor fJda;
	private final JEMHDataService fData;
	private final IJEMHGenericContextProvider fContextProvider;
	private final IJEMHVelocityManager fVelocityManager;
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHScriptEngineManager fScriptEngineManager;
	private final JemhStaticAccessor fStaticAccessor;

	/**
	 * Instantiates a new ad hoc notification resource.
	 */
	public AdHocNotificationResource(IJEMHActiveObjectService aos,
			JEMHDataService data, JiraDataAccessor jda, MessageMgrUtils messageMgrUtils,
			AdHocCommentBuilder commentBuilder,
			final DefaultAdHocNotificationConfigManager configManager,
			final JEMHAdHocNotificationCondition condition,
			IJEMHTemplateManager templateManager,
			final @ComponentImport PluginLicenseManager plm,
			final AttachmentManager am,
			final @ComponentImport RendererManager rendererManager, 
			final @ComponentImport TemplateIssueFactory tif,
			final @ComponentImport CssInliner cssInliner,
			final IJemhConfigFactory configFactory,
			final IJEMHGenericContextProvider contextProvider,
			final IJEMHVelocityManager velocityManager,
			final IJEMHAdhocMessageManager adhocMailManager,
			final IJEMHScriptEngineManager scriptEngineManager,
			final JemhStaticAccessor staticAccessor) {
		// The base class gets its own ComponentAccessor lookups for the authentication context and
		// permission managers; the global permission manager is passed only to the base class and
		// not stored here.
		super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(), ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm, velocityManager);
		fJemhDataService = data;
		fJac = ComponentAccessor.getJiraAuthenticationContext();
		fIssueManager = ComponentAccessor.getIssueManager();
		fCommentBuilder = commentBuilder;
		fConfigManager = configManager;
		fCondition = condition;
		fPermissionManager = ComponentAccessor.getPermissionManager();
		fProjectManager = ComponentAccessor.getProjectManager();
		fTemplateManager = templateManager;
		fAttachmentManager = am;
		fRendererManager = rendererManager;
		fTemplateIssueFactory = tif;
		fAos = aos;
		fCssInliner = cssInliner;
		fConfigFactory = configFactory;
		fPlm = plm;
		fJda = jda;
		fData = data;
		fContextProvider = contextProvider;
		fVelocityManager = velocityManager;
		fMessageMgrUtils = messageMgrUtils;
		fAdhocMailManager = adhocMailManager;
		fScriptEngineManager = scriptEngineManager;
		fStaticAccessor = staticAccessor;
	}

	/**
	 * <p>
	 * Performs high-level validation (Adhoc enablement, security and permission
	 * checks), so the caller can warn the user and disable Adhoc notification
	 * capabilities early.
	 * </p>
	 * @param hsr The HTTP servlet request
	 * @param issueKey The issue to test (Adhoc notifications are issue driven)
	 * @param atl_token security token
	 * @return Response indicating if the user can use the Adhoc feature
	 */
	@GET
	@Path("/canLaunch/{issueKey}")
	@RequiresXsrfCheck
	@Consumes("application/x-www-form-urlencoded")
	@Produces({ MediaType.TEXT_PLAIN })
	public Response checkAdHocEnablementAndAccess(@Context final HttpServletRequest hsr, @PathParam("issueKey") final String issueKey, 
			@QueryParam("atl_token") final String atl_token) {
		Response response;
		// Issue lookup ignores key case; an unknown key answers 204 with no body.
		final Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);		
		// If user cannot get issue object, they cannot get the Adhoc notification so return no records
		if(issueObject == null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}			
		Project project = issueObject.getProjectObject();			
		ApplicationUser au = fJac.getLoggedInUser();
		Map<String,Object> params = new HashMap<>();
		// A null logged-in user, missing browse permission or a failing display condition each
		// yield 401; the params map is filled by the check itself.
		if(assertUserIsValidatedForAdhoc(hsr, au, issueObject, project, params)) {
			response = Response.ok("Permission Granted!").build();
		} else {
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}					
		return response;
	}

    /**
     * Determines a unique name for a file in the given location by appending
     * or incrementing a numeric suffix (name-N.ext) while the name is taken.
     * Gives up after 100 attempts and returns the last name tried.
     * 
     * @param location the folder holding existing files
     * @param filename the requested filename
     * 
     * @return a filename not present in the location
     */
	private String createUniqueFilenameIfExists(File location, String filename) {
		// With a null location the requested name is returned unchanged and no directory is read.
		String currentFilename = filename;
		if(location != null) {
			LOG.info("Creating unique filename for attachment [" + filename + "] at location [" + location.getPath() + "]");
			// Matches names that already carry a numeric suffix before an extension and captures
			// the digits: report-3.pdf captures 3, while report.pdf does not match.
			String oneUpRegexp = ".*-([0-9]*)\\..*";
			Pattern oneUpPattern = Pattern.compile(oneUpRegexp);
			boolean matched;
			int count = 0;
			// The directory is listed once, so candidates are only compared against the files
			// present when this method started.
			File[] existingFiles = location.listFiles();
			// Trace with report.pdf and report-1.pdf present: pass 1 finds report.pdf, count
			// becomes 1 and, with no suffix, the name becomes report-1.pdf; pass 2 finds that too,
			// count 2, suffix 1 is swapped for 2; pass 3 finds no match and report-2.pdf is
			// returned.
			do {
				matched = false;
				// Match the filename against all the files at the location
				for(File storedAttachment : existingFiles){
					String existingFilename = storedAttachment.getName();
					if(existingFilename.equals(currentFilename)){
						matched = true;
						LOG.info("Attachment already exists [" + currentFilename + "], triggering a filename increment");
						break;
					}
				}
	            if(matched) {
	            	count++;
					// The matcher comes from TimeLimitedMatcherFactory and can raise
					// RegexTimeoutException; that or any other exception ends the search, and the
					// current candidate is returned whether or not it is taken.
					Matcher matcher = TimeLimitedMatcherFactory.matcher(oneUpPattern, currentFilename);
		            try {
		                if(matcher.matches()) {
		                    String existingIdx = matcher.group(1);
		                    // The new suffix is the attempt count, not the old suffix plus one,
		                    // and String.replace rewrites every occurrence of -N. in the name.
		                    currentFilename = currentFilename.replace("-" + existingIdx + ".", "-" + count + ".");
		                }
		                else {
		                    //no 1 up number so set one
		                    String basename = null;
		                    String extension = null;
		                    // Without a dot the suffix goes at the end, so README becomes
		                    // README-1; otherwise it goes before the last dot, so archive.tar.gz
		                    // becomes archive.tar-1.gz.
		                    int lastDot = currentFilename.lastIndexOf('.');
		                    if(lastDot == -1) {
		                        currentFilename = new StringBuilder(currentFilename).append('-').append(count).toString();
		                    }
		                    else {
		                        basename = currentFilename.substring(0, lastDot);
		                        extension = currentFilename.substring(lastDot);
								currentFilename = new StringBuilder(basename).append('-').append(count)
										.append(extension).toString();
		                    }
		                    LOG.info("Set an initial increment for filename: " + currentFilename);
		                }
		            } catch (TimeLimitedMatcherFactory.RegexTimeoutException rte){
		            	LOG.warn("Timeout evaluating regular expression", rte);
		            	break;
		            } catch (Exception e){
		            	LOG.warn("Exception evaluating regular expression, for unique filename", e);
		            	break;
		            }
	            }
	        } while (matched && count < 100);
			
			// Once 100 attempts are used up the last candidate is returned as is, and the caller's
			// createNewFile then shows whether it was free.
			if(count == 100){
				LOG.warn("Cannot create unique filename due to quantity of duplicate attachments (we stopped testing at 100). Returning current filename, expecting upload to fail");
			}
			return currentFilename;
		}
		return currentFilename;
	}

	/**
	 * Uploads attachments for the email notification.
	 *
	 * @param hsr the hsr
	 * @param issueKey the issue key
	 * @param rawSessionId the session id
	 * @param manualUpload whether it is a manually selected upload
	 * @param rawFilename file name of upload
	 * @param overrideAttachment override attachment
	 * @param contentType the content type
	 * @return the response
	 */	
	@SuppressWarnings("unchecked")
	@POST
	@Path("/attachment/upload")
	@RequiresXsrfCheck
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	@Produces(MediaType.APPLICATION_JSON)	
	public Response uploadAttachments(@Context final HttpServletRequest hsr, 
			@QueryParam("issueKey") final String issueKey,
			@QueryParam("sessionId") final String rawSessionId,
			@QueryParam("manualUpload") final boolean manualUpload,
			@QueryParam("encodedFilename") final String rawFilename,
			@QueryParam("overrideAttachment") final boolean overrideAttachment,
			@HeaderParam("content-type") String contentType){
		
		// The request encoding is set before parsing so multipart filenames decode as UTF-8; a
		// failure here is only logged and parsing continues.
		try {
			hsr.setCharacterEncoding(StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e1) {
			LOG.error("Need to support UTF-8 for file upload so enable support of multibyte filenames",e1);
		}		
		// ServletFileUpload with a default DiskFileItemFactory decides where parts are buffered,
		// but fileItem.get() later loads the chosen part fully into a byte array.
		ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
		final HttpSession session = hsr.getSession();
		if(session == null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		byte[] data = null;
		String inlineImagePastFilename = null;
		String partContentType = null;
		try {
			// Only the first part whose field name is file is used; its own content type wins over
			// the request's content-type header, and its client-side name is the fallback
			// filename.
			List<FileItem> fileItems = fileUpload.parseRequest(hsr);
			if(fileItems.isEmpty()) {
				return Response.noContent().status(Response.Status.NO_CONTENT).build();
			}	
			for(FileItem fileItem : fileItems) {
				if(fileItem.getFieldName().equals("file")){					
					data = fileItem.get();
					partContentType = fileItem.getContentType()!=null ? fileItem.getContentType() : contentType;
					inlineImagePastFilename = fileItem.getName();
					break;
				}
			}
		} catch (FileUploadException fue){
			LOG.error("FileUploadException: " + fue.getLocalizedMessage(), fue);
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		// These checks run only after the body is parsed: an unknown issue, no file part, or a
		// session id that is not a UUID each answer 204.
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);		
		if(issueObject == null || data==null || cleanSessionID(rawSessionId)==null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		String sessionId = cleanSessionID(rawSessionId);
		Project project = issueObject.getProjectObject();			
		ApplicationUser au = fJac.getLoggedInUser();
		Map<String,Object> params = new HashMap<>();
		params.put("project", project);
		params.put("issue", issueObject);
		params.put("user", au);		
		// Authorization combines issue browse permission with the ad hoc display condition,
		// evaluated against a JiraHelper carrying the project, issue and user.
		boolean canBrowse = isCanBrowse(issueObject);			
		boolean isAuthorized = fCondition.shouldDisplay(au, new JiraHelper(hsr, issueObject.getProjectObject(), params));		
		Response response;
		if(canBrowse && isAuthorized) {
			LOG.debug("User:" + au.getName() + " authorized to use adhoc /upload for: " + issueObject.getKey());			
			AttachmentUploadBean uploadBean = new AttachmentUploadBean();
			try {
				String filename = null;
				// With neither the encodedFilename query value nor a part filename nothing is
				// written, the bean keeps no location and the method answers 500.
				if(inlineImagePastFilename==null && rawFilename==null) {
					LOG.debug("Unable to locate filename in multi-part");					
				} else {
					// The query value takes precedence over the part name; File.getName keeps only
					// the last path segment, so dir/img.png becomes img.png.
					if(rawFilename!=null){
						filename = new File(rawFilename).getName();
					} else {
						filename = new File(inlineImagePastFilename).getName();
					}
					LOG.debug("Found " + (manualUpload ? "ATTACHED" : "INSERTED") + " uploaded file [" + filename +"] of type: " + partContentType);
					File uploadFile = null;
					// Both upload kinds share this issue-and-session folder, created on demand;
					// downloadAttachment rebuilds the same path from the download URL.
					File jemhSubDir = fJemhDataService.getJEMHAdHocAutoUploadFolder(issueKey, sessionId);
					if(!jemhSubDir.exists()){
						jemhSubDir.mkdirs();
					}
					// Inserted (non-manual) uploads are stored directly in the session folder and
					// their download URL carries inline=true.
					if(!manualUpload){
						uploadFile = new File(jemhSubDir,filename);
						// With overrideAttachment an existing file is deleted first, and a failed
						// delete answers 500; without it a free numbered name is chosen instead.
						if(uploadFile.exists() && overrideAttachment){
							LOG.debug("File [" + uploadFile.getName() + "] already exists. Attempting to Overwrite");
							 if(!uploadFile.delete()){
								 LOG.error("Unable to delete existing file: " + uploadFile.getAbsolutePath());
								 return Response.serverError().build();
							 }						
						}
						if(uploadFile.exists() && !overrideAttachment){
							uploadFile = new File(jemhSubDir, createUniqueFilenameIfExists(jemhSubDir, filename));
						}
						// The hash index file is created empty on first use, so the load below
						// never meets a missing file.
						File propertiesFile = new File(jemhSubDir, ATTACHMENT_PROPERTIES_NAME);
						if(!propertiesFile.exists()){
							if(!propertiesFile.createNewFile()){
								 LOG.error("Unable to create properties file: " + propertiesFile.getAbsolutePath());
								 return Response.serverError().build();
							}
						}
						Properties attachmentProps = new Properties();					
						InputStream propertiesIS = null;
						OutputStream os = null;						
						String attachmentHash = null;
						//Limit hash-based caching to files up to this size:
						if(((data.length)/1024) <= 1000){
							attachmentHash = JEMHasher.generateHash(data);
							try{
								propertiesIS = new FileInputStream(propertiesFile);
							    attachmentProps.load(propertiesIS);
							    // A hit means identical content is already stored in this session,
							    // so its earlier download URL is reused and nothing new is
							    // written; the bean then carries no filename.
							    String path = attachmentProps.getProperty(attachmentHash);
							    if(path!=null){
							    	uploadBean.setLocation(path);
							    }
							} finally {
								if(propertiesIS!=null){
									propertiesIS.close();
								}
							}	
						}					
						// The file is only created and written on a cache miss or for a large
						// file; createNewFile returning false, for instance when the chosen name
						// is taken, answers 500.
						if(uploadBean.getLocation()==null || uploadBean.getLocation().isEmpty()){
							if(!uploadFile.createNewFile()){
								 LOG.error("Unable to create file :" + uploadFile.getAbsolutePath());
								 return Response.serverError().build();
							}
							try{
								os = new FileOutputStream(uploadFile);
								int len = data.length;
								os.write(data);
								os.flush();
								// The fileName parameter is name#sessionId encoded as one value,
								// so the # becomes %23; downloadAttachment later splits the
								// decoded value at its last #.
								uploadBean.setLocation("/rest/jemh/latest/adhoc/attachment/download?issueKey=" + issueKey + "&fileName=" + URLEncoder.encode(uploadFile.getName() + "#" + sessionId, StandardCharsets.UTF_8.name()) + "&mimeType=" + URLEncoder.encode(partContentType, StandardCharsets.UTF_8.name()) + "&inline=true");
								LOG.debug("Created upload holder for tinymce inserted file: [" + filename + "] (" + len + " bytes) as " + uploadFile.getAbsolutePath() + "\n--" + uploadBean + "\n--\n");
								uploadBean.setFilename(uploadFile.getName());
							} finally {
								if(os!=null){
									os.close();
								}
							}
							//Limit hash-based caching to files up to this size:
							if(((data.length)/1024) <= 1000){
								try{	
									attachmentHash = attachmentHash!=null ? attachmentHash :  JEMHasher.generateHash(data);
									os = new FileOutputStream(propertiesFile);
									attachmentProps.put(attachmentHash, uploadBean.getLocation());
									attachmentProps.store(os, null);
								}finally {
									if(os!=null){
										os.close();
									}
								}
							}						
						}
					} else {						
						// Manual attachments live in the adhoc_manual_uploads subfolder, which
						// downloadAttachment searches when inline is not set.
						File manualUploadSubdir = new File(jemhSubDir, "adhoc_manual_uploads");
						if(!manualUploadSubdir.exists()){
							manualUploadSubdir.mkdirs();
						}
						uploadFile = new File(manualUploadSubdir,filename);						
						// A clashing name is either replaced, flagging attachmentOverwritten, or
						// renamed to a free numbered name, flagging attachmentRenamed, so the
						// client can tell which happened.
						if(uploadFile.exists()){
							if(overrideAttachment){
								if(!uploadFile.delete()){
									LOG.error("Unable to delete existing file: " + uploadFile.getAbsolutePath());
									return Response.serverError().build();
								}					
								uploadBean.setAttachmentOverwritten(true);
							} else {
								LOG.debug("Creating new name for attachment");
								String updatedFilename = createUniqueFilenameIfExists(manualUploadSubdir, filename);
								uploadFile = new File(manualUploadSubdir, updatedFilename);
								uploadBean.setAttachmentRenamed(true);
							}						
						}			
						if(!uploadFile.createNewFile()){
							 LOG.error("Unable to create file :" + uploadFile.getAbsolutePath());
							 return Response.serverError().build();
						}				
						OutputStream os = null;
						try{
							os = new FileOutputStream(uploadFile);								
							int len = data.length;									
							// Now write the uploaded data to the file
							os.write(data);
							os.flush();
							// Unlike the inserted-file URL this one omits inline=true, which
							// steers the download to the manual subfolder.
							uploadBean.setLocation("/rest/jemh/latest/adhoc/attachment/download?issueKey=" + issueKey + "&fileName=" + URLEncoder.encode(uploadFile.getName() + "#" + sessionId, StandardCharsets.UTF_8.name()) + "&mimeType=" + URLEncoder.encode(partContentType, StandardCharsets.UTF_8.name()));								
							LOG.debug("Created upload holder for manually attached file: [" + uploadFile.getName() + "] (" + len + " bytes) as " + uploadFile.getAbsolutePath() + "\n--\n" + uploadBean + "\n--\n");
							uploadBean.setFilename(uploadFile.getName());
						} finally {
							if(os!=null){
								os.close();
							}
						}
						// A sidecar file named after the stored file plus _adhoc_contenttype
						// records the MIME type of each manual upload.
						File uploadFileType = new File(manualUploadSubdir, uploadFile.getName()+"_adhoc_contenttype");
						// With override set, an existing sidecar is deleted and recreated;
						// FileOutputStream truncates it in any case, so it ends up holding the
						// latest type, and an existing sidecar marks the bean overwritten either
						// way.
						if(uploadFileType.exists()){
							if(overrideAttachment){
								LOG.debug("File [" + uploadFileType.getName() + "] already exists. Attempting to delete");
								 if(!uploadFileType.delete()){
									 LOG.error("Unable to delete existing file: " + uploadFileType.getAbsolutePath());
									 return Response.serverError().build();
								 }
								 if(!uploadFileType.createNewFile()){
									 LOG.error("Unable to create new uploadFileType :" + uploadFileType.getAbsolutePath());
									 return Response.serverError().build();
								 } 								
							}
							uploadBean.setAttachmentOverwritten(true);
						}						
						try{
							os = new FileOutputStream(uploadFileType);
							os.write(partContentType.getBytes(StandardCharsets.UTF_8));
							os.flush();
						} finally {
							if(os!=null){
								os.close();
							}						
						}						
					}
				}								
			} catch (IOException e){
				LOG.error("IOException: " + e.getLocalizedMessage(), e);
			}
			// Success is judged only by the bean having a location; an IOException caught above
			// leaves it unset and yields 500.
			if(uploadBean.getLocation()!=null) {
				response = Response.ok(uploadBean).build();
			} else {
				response = Response.serverError().build();
			}						
		} else {			
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();			
		}		
		return response;
	}

	/**
	 * Clear all resources that have been uploaded by the user. This includes 
	 * attachments and images inserted into the visual UI.
	 *
	 * @param hsr the hsr
	 * @param issueKey the issue key
	 * @param rawSessionId the session id
	 * @param atlToken security token
	 * @return the response
	 */
	@DELETE
	@RequiresXsrfCheck
	@Path("/attachment/clear")
	public Response clearDynamicallyUploadedResousrces(@Context final HttpServletRequest hsr, 
			@QueryParam("issueKey") final String issueKey,
			@QueryParam("sessionId") final String rawSessionId,
			@QueryParam("atl_token") final String atlToken){
		Response response = null;
		try {
			hsr.setCharacterEncoding(StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e1) {
			LOG.error("Local OS must support UTF-8 for multibyte filenames",e1);
		}		
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);		
		// The session id must parse as a UUID; an unknown issue or a rejected id answers 204.
		String sessionId = cleanSessionID(rawSessionId);		
		if(issueObject == null || sessionId==null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}			
		Project project = issueObject.getProjectObject();			
		ApplicationUser au = fJac.getLoggedInUser();
		Map<String,Object> params = new HashMap<>();
		params.put("project", project);
		params.put("issue", issueObject);
		params.put("user", au);		
		boolean canBrowse = isCanBrowse(issueObject);			
		boolean isAuthorized = fCondition.shouldDisplay(au, new JiraHelper(hsr, issueObject.getProjectObject(), params));					
		// Besides the XSRF annotation, the atl_token query value is checked again with
		// isTokenValid before anything is deleted.
		if(canBrowse && isAuthorized && isTokenValid(atlToken)) {
			LOG.debug("User:" + au.getName() + " authorized to use adhoc /upload for: " + issueObject.getKey());					
			try {			
				// Removes everything uploaded for this issue and session; an IOException answers a
				// plain 204 instead of an error status.
				fJemhDataService.deleteAdhocDynamicResources(issueKey, sessionId);
				response = Response.ok().build();
			} catch (IOException e) {
				LOG.error("Unable to delete AdhocDynamicResources (images uploaded through tinymce)) " + e.getLocalizedMessage(), e);
				response = Response.noContent().build();
			}
		}else {				
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}							
		return response;
	}

	/**
	 * Accepts only strings java.util.UUID can parse and returns UUID.toString of the result, which
	 * is lowercase, so an upper-case id comes back lowercased; null or unparsable input returns
	 * null, which every caller treats as a rejected session.
	 */
	private String cleanSessionID(String rawSessionId) {		
		String parsed = null;
		if(rawSessionId==null) {
			return null;
		}
		try {
		    UUID uuid = UUID.fromString(rawSessionId); //throws IllegalArgumentException if not a valid guid
		    parsed = uuid.toString();
		} 
		catch (IllegalArgumentException exception) {
			LOG.warn("sessionID: " + rawSessionId + " is not valid, expected alphanumeric guid");
		}
		return parsed;
	}

	/**
	 * Deletes the specified attachment for the Adhoc session.
	 *
	 * @param hsr the hsr
	 * @param issueKey the issue key
	 * @param rawSessionId the session id
	 * @param filename the filename of a specific file
	 * @param atlToken security token
	 * @return the response
	 */
	@DELETE
	@RequiresXsrfCheck
	@Path("/attachment/deleteone")
	public Response deleteAttachment(@Context final HttpServletRequest hsr, 
			@QueryParam("issueKey") final String issueKey,
			@QueryParam("sessionId") final String rawSessionId,
			@QueryParam("filename") String filename,
			@QueryParam("atl_token") final String atlToken){
		try {
			hsr.setCharacterEncoding(StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e1) {
			LOG.error("Need to support UTF-8 for multibyte filenames",e1);
		}
		// Same UUID rule as the other session endpoints; the token is again checked with
		// isTokenValid below.
		String sessionId = cleanSessionID(rawSessionId);
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);
		if(issueObject == null || sessionId==null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}			
		Project project = issueObject.getProjectObject();			
		ApplicationUser au = fJac.getLoggedInUser();
		Map<String,Object> params = new HashMap<>();
		params.put("project", project);
		params.put("issue", issueObject);
		params.put("user", au);		
		boolean canBrowse = isCanBrowse(issueObject);			
		boolean isAuthorized = fCondition.shouldDisplay(au, new JiraHelper(hsr, issueObject.getProjectObject(), params));					
		Response response;
		if(canBrowse && isAuthorized && isTokenValid(atlToken)) {
			LOG.debug("User:" + au.getName() + " authorized to use adhoc /upload for: " + issueObject.getKey());					
			try {
				// The name is URL-decoded again on top of the container's query decoding, so a
				// client that encoded it itself gets the raw name back; URLDecoder also turns +
				// into a space.
				String decodedFilename =  URLDecoder.decode(filename, StandardCharsets.UTF_8.name());
				fJemhDataService.deleteAdhocAttachment(issueKey, sessionId, decodedFilename);
				response =  Response.ok().build();
			} catch (IOException e) {
				LOG.error(REQUESTED_FILE_NOT_FOUND + e.getLocalizedMessage(), e);
				response = Response.noContent().build();
			}
		}else {				
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}							
		return response;
	}

	/**
	 * Delete all session attachments for the Adhoc session.
	 *
	 * @param hsr the hsr
	 * @param issueKey the issue key
	 * @param rawSessionId the session id
	 * @param atlToken security token
	 * @return the response
	 */
	@DELETE
	@Path("deletesession")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteSession(@Context final HttpServletRequest hsr, 
	@QueryParam("issueKey") final String issueKey, 
	@QueryParam("sessionId") final String rawSessionId,
	@QueryParam("atl_token") final String atlToken){
		// A null or empty id is rejected before parsing and answers 204.
		if (rawSessionId==null || rawSessionId.isEmpty()){
			LOG.error("RawSessionID was empty, cannot delete undefined session");	
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		String sessionId = cleanSessionID(rawSessionId);
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);
		if(issueObject == null || sessionId==null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}			
		Project project = issueObject.getProjectObject();			
		ApplicationUser au = fJac.getLoggedInUser();
		Map<String,Object> params = new HashMap<>();
		params.put("project", project);
		params.put("issue", issueObject);
		params.put("user", au);		
		boolean canBrowse = isCanBrowse(issueObject);			
		boolean isAuthorized = fCondition.shouldDisplay(au, new JiraHelper(hsr, issueObject.getProjectObject(), params));					
		Response response;
		if(canBrowse && isAuthorized && isTokenValid(atlToken)) {
			LOG.debug("User:" + au.getName() + " authorized to use adhoc /upload for: " + issueObject.getKey());					
			try {			
				fJemhDataService.deleteAdhocSessionData(issueKey, sessionId, true);
				response = Response.ok().build();
			} catch (IOException e) {
				LOG.error(REQUESTED_FILE_NOT_FOUND + e.getLocalizedMessage(), e);
				response = Response.noContent().build();
			}
		}else {				
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}							
		return response;
	}	
	
	/**
	 * Downloads specified attachment.
	 *
	 * @param issueKey the issue key
	 * @param rawSessionAndFilename the filename and session id, separated by '#'
	 * @return the file contents response
	 */
	@GET
	@Path("/attachment/download")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadAttachment(@Context final HttpServletRequest hsr,
			@QueryParam("issueKey") final String issueKey, 
			@QueryParam("fileName") final String rawSessionAndFilename, 
			@QueryParam("inline") boolean inlinePaste){
		Response response = null;
		// The fileName value is checked for a .. followed by the platform separator, which throws
		// IllegalStateException out of this method, and is reduced to its last path segment.
		String sessionAndFilename = cleanFilename(rawSessionAndFilename);
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);		
		if(issueObject == null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}			
		Project project = issueObject.getProjectObject();			
		ApplicationUser au = fJac.getLoggedInUser();
		Map<String,Object> params = new HashMap<>();
		params.put("project", project);
		params.put("issue", issueObject);
		params.put("user", au);		
		boolean canBrowse = isCanBrowse(issueObject);			
		boolean isAuthorized = fCondition.shouldDisplay(au, new JiraHelper(hsr, issueObject.getProjectObject(), params));		
		if(canBrowse && isAuthorized) {
			LOG.debug("User:" + au.getName() + " authorized to use adhoc /upload for: " + issueObject.getKey());							
			// The split uses the last #, so a#b.png#<uuid> yields the filename a#b.png; a value
			// without any # answers 400.
			int splitIdx = sessionAndFilename.lastIndexOf('#');
			if(splitIdx < 0){
				return Response.noContent().status(Response.Status.BAD_REQUEST).build();
			}
			String actualFilename = sessionAndFilename.substring(0, splitIdx);
			String sessionId = sessionAndFilename.substring(actualFilename.length() + 1);
			File absFilePath;
			File jemhSubDir = fJemhDataService.getJEMHAdHocAutoUploadFolder(issueKey, sessionId);
			// inline=true selects the session folder used for inserted images; otherwise the
			// manual subfolder is used, created if missing.
			if(inlinePaste){
				absFilePath = new File(jemhSubDir,new File(actualFilename).getName());
			} else {
				File manualUploadSubdir = new File(jemhSubDir, "adhoc_manual_uploads");
				if(!manualUploadSubdir.exists()){
					manualUploadSubdir.mkdirs();
				}
				absFilePath = new File(manualUploadSubdir,new File(actualFilename).getName());
			}	
			// A file that is not present answers 500 rather than 404.
			if(!absFilePath.exists()){
				LOG.error("File not found: " + absFilePath.getAbsolutePath());					
				return Response.serverError().build();
			} else {
				try {						
					// The open stream becomes the response entity written out by the JAX-RS
					// runtime, and Content-Disposition names the stored file.
					FileInputStream fileStream = new FileInputStream(absFilePath);					
					ResponseBuilder responseObj = Response.ok((Object) fileStream, MediaType.APPLICATION_OCTET_STREAM);
					responseObj.header("Content-Disposition", "attachment; filename=\"" + absFilePath.getName() + "\"" );
					response = responseObj.build();
				} catch (FileNotFoundException e){
					LOG.error("File not found: " + e.getLocalizedMessage());
					response = Response.serverError().build();
				} catch (Exception e){
					LOG.error("Unexpected problem whilst serving resource:" + e.getLocalizedMessage() ,e);
					response = Response.serverError().build();
				}
			}	
			if(response==null) {
				response = Response.serverError().build();				
			}		
		} else {				
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();				
		}	
		return response;
	}

	/**
	 * The check looks for ../ where the separator is / and for ..\ where it is \; the return is
	 * File.getName of the whole value, so dir/x.png#id becomes x.png#id.
	 */
	private String cleanFilename(String rawSessionAndFilename) {
		boolean valid = true;
		// Reject path modifying expressions
		if (rawSessionAndFilename.contains(".." + File.separatorChar)) {
			valid = false;
		}

		// Error out for invalid input
		if (!valid) {
			throw new IllegalStateException("sessionAndFileName contains illegal Path modifier (.." + File.separatorChar + ")");
		}
		File f = new File(rawSessionAndFilename);
		return f.getName();		
	}
	
	/**
	 * Sends the Adhoc notification, optionally adding the content as an issue
	 * comment, then prepares the next session folder and reindexes the issue.
	 *
	 * @return the response holding an AdHocSubmissionStatusBean
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/sendMessage")
	@RequiresXsrfCheck
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces(MediaType.APPLICATION_JSON)	
	public Response sendMessage(
			@Context final HttpServletRequest hsr, 
			@FormParam("atl_token") final String atl_token, 
			@FormParam("issueKey") final String issueKey, 
			@FormParam("template") final Integer templateSetId,	
			@FormParam("to") final String jemhAdHocTo, 
			@FormParam("cc") final String jemhAdHocCc,
			@FormParam("bcc") final String jemhAdHocBcc,
			@FormParam("customFieldForTo") final List<String> customFieldForTo, 
			@FormParam("customFieldForCc") final List<String> customFieldForCc, 
			@FormParam("customFieldForBcc") final List<String> customFieldForBcc,
			@FormParam("entitiesForTo") final List<String> entitiesForTo, 
			@FormParam("entitiesForCc") final List<String> entitiesForCc, 
			@FormParam("entitiesForBcc") final List<String> entitiesForBcc,
			@FormParam("issueAttachments") final List<String> issueAttachments, 
			@FormParam("static-resources") final List<String> staticResources,
			@FormParam("subject") final String jemhAdHocSubjectRaw, 
			@FormParam("content") final String advancedContent, 
			@FormParam("tinymce-content") final String tinyMceContent, 
			@FormParam("adhocSessionId") final String rawAdhocSessionId,
			@FormParam("adhocNextSessionId") final String rawAdhocNextSessionId,
			@FormParam("customContentMarkup") final String jemhCustomAdHocContentMarkup,
			@FormParam("contentType") final String jemhAdHocContentType,
			@FormParam("addContentAsComment") final String jemhAddContentAsCommentStr,			
			@FormParam("adhocAutoCommentTemplate") final int jemhAdhocAutoCommentTemplate,
			@FormParam("commentSecurityLevel") final String commentSecurityLevel,
			@FormParam("sendCommentEvent") final String sendCommentEventStr,
			@FormParam("immediateDelivery") final String immediateDeliveryStr,
			@FormParam("fromAddress") final String jemhSenderAddress,
			@FormParam("fromPersonal") final String jemhSenderPersonal,
			@FormParam("replyToAddress") final String jemhReplyToAddress,
			@FormParam("replyToPersonal") final String jemhReplyToPersonal,
			@FormParam("rememberMe") final String rememberMe,
			@FormParam("adhocConfigSource") final String adHocConfigSource,
			@FormParam("showAllCustomFields") final String showAllCustomFieldsStr, 
			@FormParam("uiKissMode") final String uiKissModeStr, 
			@FormParam("contentEditor") final String contentEditor,			
			@FormParam("disableMailThreading") final String disableMailThreadingStr,
			@FormParam("hideSettingsTab") final String hideSettingsTabStr,
			@FormParam("attMaxTotalSize") final String attMaxTotalSize,	
			@FormParam("excludeSubjectPrefix") final String excludeSubjPref,
			@FormParam("removeFingerPrint") final String removeFingerPrintHeader,
			@FormParam("recipientAutoUpdate") final String recptAutoUpdate,
			@FormParam("ccHandling") final List<String> ccHandling,
			@FormParam("handlingJiraUsersCF") final String handlingJiraUsersCF,
			@FormParam("handlingNonJiraUsersCF") final String handlingNonJiraUsersCF,
			@FormParam("disabledToRecipients") final List<String> disabledToRecipients, 
			@FormParam("disabledCcRecipients") final List<String> disabledCcRecipients, 
			@FormParam("disabledBccRecipients") final List<String> disabledBccRecipients) throws UnsupportedEncodingException{		
		Response response;
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);
		if(issueObject == null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		Project project = issueObject.getProjectObject();
		ApplicationUser au = fJac.getLoggedInUser();
		Map<String,Object> params = new HashMap<>();
		// assertUserIsValidatedForAdhoc fills params and fails for a null user, so an anonymous
		// send answers 401.
		if(!assertUserIsValidatedForAdhoc(hsr, au, issueObject, project, params) ) {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();		
		} 
		// Both the current and next session ids must be UUIDs; the next id names the folder the
		// uploads are cloned into after a successful send.
		String adhocSessionId = cleanSessionID(rawAdhocSessionId);
		if(adhocSessionId==null) {
			LOG.error("adhocSessionId not valid: " + rawAdhocSessionId);
			return Response.noContent().status(Response.Status.BAD_REQUEST).build();
		}		
		String adhocNextSessionId;
		// A missing or empty next id answers 204, an unparsable one 400.
		if(rawAdhocNextSessionId==null||rawAdhocNextSessionId.isEmpty()) {
			LOG.error("rawAdhocNextSessionId was empty, cannot delete undefined session");
			return Response.noContent().status(Response.Status.NO_CONTENT).build();	
		} else {
			adhocNextSessionId = cleanSessionID(rawAdhocNextSessionId);
			if(adhocNextSessionId==null) {
				LOG.error("adhocNextSessionId not set");
				return Response.noContent().status(Response.Status.BAD_REQUEST).build();
			}			
		}		
		// Each flag is true only when its value is on in any case; uiKissMode instead compares
		// against simple.
		boolean jemhAddContentAsComment = jemhAddContentAsCommentStr!=null && jemhAddContentAsCommentStr.equalsIgnoreCase(ON);
		boolean sendCommentEvent  = sendCommentEventStr!=null && sendCommentEventStr.equalsIgnoreCase(ON);
		boolean immediateDelivery  = immediateDeliveryStr!=null && immediateDeliveryStr.equalsIgnoreCase(ON);
		boolean uiKissMode  = uiKissModeStr!=null && uiKissModeStr.equalsIgnoreCase("simple");
		boolean showAllCustomFields  = showAllCustomFieldsStr!=null && showAllCustomFieldsStr.equalsIgnoreCase(ON);
		boolean disableMailThreading  = disableMailThreadingStr!=null && disableMailThreadingStr.equalsIgnoreCase(ON);
		boolean hideSettingsTab = hideSettingsTabStr!=null && hideSettingsTabStr.equalsIgnoreCase(ON);
		boolean excludeSubjectPrefix = excludeSubjPref!=null && excludeSubjPref.equalsIgnoreCase(ON);
		// The fingerprint flag accepts on or true here, whereas saveConfiguration accepts only on.
		boolean removeJiraFingerPrintHeader = (removeFingerPrintHeader!=null && removeFingerPrintHeader.equalsIgnoreCase(ON)) || (removeFingerPrintHeader!=null && removeFingerPrintHeader.equalsIgnoreCase(TRUE)) ;
		boolean recipientAutoUpdate = recptAutoUpdate!=null && recptAutoUpdate.equalsIgnoreCase(ON);
		// A missing or empty size gives 0; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException out of the method.
		int attMaxTotalSizeMB  = attMaxTotalSize!=null && !attMaxTotalSize.isEmpty() ? Integer.parseInt(attMaxTotalSize) : 0;
		String jemhAdHocContentRaw = null;
		// Advanced content wins over editor content; when both are empty the raw content stays
		// null and no override is sent. Both parameters must be present, since length() is called
		// on each.
		if(advancedContent.length() > 0){
			jemhAdHocContentRaw = advancedContent;
		}else if(tinyMceContent.length() > 0){
			jemhAdHocContentRaw = tinyMceContent;
		}
		// getCustomConfig normalises the form into an AdHocDefaults, which is then read back for
		// content type, sender, reply-to, recipients and flags to fill the context.
		AdHocDefaults adHocDefaults = getCustomConfig(templateSetId, jemhAdHocTo, jemhAdHocCc, jemhAdHocBcc, customFieldForTo, customFieldForCc, customFieldForBcc, entitiesForTo, entitiesForCc, entitiesForBcc, jemhAdHocSubjectRaw, jemhAdHocContentRaw, jemhCustomAdHocContentMarkup, jemhAdHocContentType,jemhAddContentAsComment, jemhAdhocAutoCommentTemplate, commentSecurityLevel, sendCommentEvent, immediateDelivery, uiKissMode, showAllCustomFields, disableMailThreading, hideSettingsTab, adHocConfigSource, attMaxTotalSizeMB, jemhSenderAddress, jemhSenderPersonal, jemhReplyToAddress, jemhReplyToPersonal, contentEditor, excludeSubjectPrefix, removeJiraFingerPrintHeader, recipientAutoUpdate, ccHandling, handlingJiraUsersCF, handlingNonJiraUsersCF);
		// transientVars carries only the issue, while context carries every send option and is
		// also read back after sending.
		Map<String,Object> transientVars = new HashMap<>();
		Map<String,Object> context = new HashMap<>();
		context.put("adHocNotificationType", IJEMHDataTypes.AdHocNotificationType.AD_HOC.name());
		if(!issueAttachments.isEmpty()){
			context.put("issueAttachments", issueAttachments);
		}
		if(!staticResources.isEmpty()){
			String staticResourceIdsCsv = String.join(",", staticResources);
			context.put("staticResources", staticResourceIdsCsv);
		}
		if(adhocSessionId.length() > 0){
			context.put("adhocSessionId", adhocSessionId);
		}
		// getCustomConfig only ever sets the name text or html, so this valueOf receives one of
		// those.
		IJEMHTransportProvider.TransportContentType transportContentType = IJEMHTransportProvider.TransportContentType.valueOf(adHocDefaults.getContentType());
		context.put("contentType", transportContentType);
		context.put("senderAddress", adHocDefaults.getFromAddress());
		context.put("senderPersonal", adHocDefaults.getFromPersonal());			
		// The reply-to pair is used only if InternetAddress.validate accepts it, and an invalid
		// address is logged and dropped; the constructor can throw UnsupportedEncodingException
		// for the personal name, which is why the method declares it.
		if(adHocDefaults.getReplyToAddress()!=null){
			InternetAddress ia = new InternetAddress(adHocDefaults.getReplyToAddress(),adHocDefaults.getReplyToPersonal());
			try {
				ia.validate();
				context.put("replyToAddress", adHocDefaults.getReplyToAddress());
				if(adHocDefaults.getReplyToPersonal()!=null){
					context.put("replyToPersonal", adHocDefaults.getReplyToPersonal());
				}							
			} catch (AddressException e) {
				LOG.debug("ReplyTo Address is not valid, not using: " + e.getLocalizedMessage());
			}
		}		
		// Each of to, cc and bcc is passed three ways: typed addresses, user custom field ids as
		// CSV and issue entity names as CSV; any left unset are null in the context.
		context.put("tolist", adHocDefaults.getTo());
		context.put("tolistcf", adHocDefaults.getToCustField());
		context.put("toListEntities", adHocDefaults.getToEntities());
		context.put("cclist", adHocDefaults.getCc());		
		context.put("cclistcf", adHocDefaults.getCcCustField());
		context.put("ccListEntities", adHocDefaults.getCcEntities());
		context.put("bcclist", adHocDefaults.getBcc());
		context.put("bcclistcf", adHocDefaults.getBccCustField());
		context.put("bccListEntities", adHocDefaults.getBccEntities());		
		// A comment template id of 0 or less leaves adhocAutoCommentTemplate out of the context.
		if(adHocDefaults.getAdhocAutocommentTemplate() > 0){
			context.put("adhocAutoCommentTemplate", adHocDefaults.getAdhocAutocommentTemplate());
		}			
		context.put("transportKey",null);
		// With a template set chosen the trimmed subject is passed as adHocTemplate; with custom
		// content it is also passed as subjectOverride, next to the trimmed contentOverride.
		if(templateSetId!=null) {
			context.put("adHocTemplate", jemhAdHocSubjectRaw!=null ? jemhAdHocSubjectRaw.trim() : null);	
		}
		if(jemhAdHocContentRaw!=null) {
			context.put("subjectOverride", jemhAdHocSubjectRaw!=null ? jemhAdHocSubjectRaw.trim() : null);	
			context.put("contentOverride", jemhAdHocContentRaw.trim());	
			// A markup type is recorded only for advanced content, defaulting to wiki; editor
			// content carries none.
			if(advancedContent.length() > 0){
				if(jemhCustomAdHocContentMarkup!=null){
					context.put("customContentMarkup", jemhCustomAdHocContentMarkup);
				} else {
					context.put("customContentMarkup", "wiki");
				}
			}			
		}		
		context.put("contentEditor", contentEditor);
		transientVars.put("issue", issueObject);
		if(adHocDefaults.isDisableMailThreading()) {
			context.put("disableMailThreading", ON);
		}
		if(adHocDefaults.isExcludeSubjPref()) {
			context.put("excludeSubjectPrefix", TRUE);
		}
		if(adHocDefaults.isRemoveJiraFingerPrintHeader()) {
			context.put("removeJiraFingerPrintHeader", TRUE);
		}		
		// Recipient auto update takes effect only when cc handling values were sent; if one of
		// them is toCustomField, the two target custom field settings are passed as well.
		if(adHocDefaults.isRecipientAutoUpdate() && adHocDefaults.getCcHandling()!=null) {
			context.put("recipientAutoUpdate", TRUE);
			context.put("addresseeHandling", adHocDefaults.getCcHandling());
			for(String val: adHocDefaults.getCcHandling()) {
				if(val.equals("toCustomField")) {
					context.put("jiraUserRecipientField", adHocDefaults.getHandlingJiraUsersCF());
					context.put("nonjiraUserRecipientField", adHocDefaults.getHandlingNonJiraUsersCF());
					break;
				}
			}
		}
		// Each disabled recipient list is added only when it is present and non-empty.
		if(disabledToRecipients!=null && !disabledToRecipients.isEmpty())
			context.put("disabledToRecipients", disabledToRecipients);
		if(disabledCcRecipients!=null && !disabledCcRecipients.isEmpty())
			context.put("disabledCcRecipients", disabledCcRecipients);
		if(disabledBccRecipients!=null && !disabledBccRecipients.isEmpty())
			context.put("disabledBccRecipients", disabledBccRecipients);
		/*
		 * If there are saved headers for the selected TemplateSet
		 * load them into context.
		 */
		if(templateSetId!=null && templateSetId.intValue()!=0) {
			File adhocUploadDir = fJemhDataService.getJEMHAdHocAutoUploadFolder(issueKey, adhocSessionId);				
			if(adhocUploadDir.exists()){
				File propsFile = new File(adhocUploadDir, templateSetId + HEADER_PROPERTIES_NAME);
				if(propsFile.exists()){
					try(FileInputStream encryptedFileInput = new FileInputStream(propsFile);	            		 
		            		DataInputStream encryptedDatStream = new DataInputStream(	            				 
		            				encryptedFileInput);){	            		
		            		// The whole file is read into a buffer sized from its length, then
		            		// decrypted with a key SecurityUtils derives from the issue key
		            		// followed by the session id.
		            		byte[] encryptedFileBytes = new byte[(int) propsFile.length()];	            		
		            		encryptedDatStream.readFully(encryptedFileBytes);  	            		
		            		SecurityUtils securityUtils = new SecurityUtils(fJemhDataService);	            		
		            		byte[] key = securityUtils.getValidKeyFromSLT(issueKey+adhocSessionId);	            		
		            		Object decryptedPropertiesFile = securityUtils.decryptObject(encryptedFileBytes, key);
		            		// A decrypted object that is not Properties is logged and ignored;
		            		// additionalTo and additionalCc in any case go straight into the
		            		// context, and every other key becomes a custom header.
		            		if(decryptedPropertiesFile instanceof Properties) {
		            			Properties headerProps = (Properties) decryptedPropertiesFile;
		            			Map<String,String> customHeaders = new HashMap<>();
		            			LOG.debug("Found Persistent Values for selected TemplateSet ["+templateSetId+"]");
		            			Set<Object> headerKeys = headerProps.keySet();
		            			for(Object headerKey : headerKeys){	            				 
		            				String header = (String) headerKey;
		            				String value = headerProps.getProperty(header);
		            				if(header.equalsIgnoreCase("additionalTo")
		            						|| header.equalsIgnoreCase("additionalCc")){
		            					LOG.debug("Adding Additional Recipient Header ["+header+"] with value ["+value+"] to context");
		            					context.put(header, value);
		            				} else {
		            					LOG.debug("Adding Custom Header ["+header+"] with value ["+value+"] to context");
		            					customHeaders.put(header, value);
		            				}	            				 
		            			}
		            			if(!customHeaders.isEmpty()){
		            				context.put("customHeaders", customHeaders);
		            			}
		            		} else {
		            			LOG.debug("Failed to decrypt custom headers properties file");
		            		}	            		 
		            	} catch (IOException ioe){
		            		LOG.error("Could not retrieve header properties from properties file", ioe);
		            	} catch (JEMHEncryptionException jee){
		            		LOG.error("Could not decrypt properties from headers properties file", jee);
		            	} catch (ClassNotFoundException cnfe){
		            		LOG.error("Could not convert byte array to object during headers properties file decryption due to ClassNotFoundException", cnfe);
		            	}	
				}
			}
		}				
		try {	
			// Sending comes before any comment or folder work; NoRecipientsException or
			// UnhandledException skips those steps and still answers 200 with an error in the
			// status bean, so clients must read the bean.
			fAdhocMailManager.sendAdHocMessage(templateSetId, transientVars, context);
			// Pushing the mail queue runs on this request thread, so the response waits for it.
			if(immediateDelivery){
				LOG.debug("Configured for immediateDelivery, to PUSH the mailqueue, which if full with large emails, can cause significant delay to the driving user of this notification");
				MailQueueUtil.pushMailQueue();												
			}				
			if(jemhAddContentAsComment){
				List<String> jemhTransitionAttIds = (List<String>) context.get("issueAttachments");
				List<Attachment> allAttachments = fAttachmentManager.getAttachments(issueObject);
				if(jemhTransitionAttIds!=null){								
					List<Attachment> sentAttachments = new ArrayList<>();
					for(Attachment anAtt : allAttachments){
						// Selected attachments arrive as ids in string form, so each issue
						// attachment's id is compared as a string, e.g. 10200 matches "10200".
						if(jemhTransitionAttIds.contains(anAtt.getId() + "")){									
							sentAttachments.add(anAtt);
						}
					}		
					LOG.info("Sent "+sentAttachments.size());
					context.put("issueAttachmentsSent", sentAttachments);
					// This method never puts these two keys, so any values come from the send call
					// writing into the same context; absent ones count as 0 in the log.
					List<String> nonIssueAttsSent = ((List<String>) context.get("nonIssueAttachmentsSent"));						
					List<String> srSent = ((List<String>) context.get("staticResourceAttachmentsSent"));
					LOG.info("Sent "+sentAttachments.size()+" issueAtts, "+ (nonIssueAttsSent!=null ? nonIssueAttsSent.size() : 0)+" nonIssueAtts and " + (srSent!=null ? srSent.size() : 0) + " staticResources");																				
				}
				// The comment builder receives the enriched context, including the sent issue
				// attachments when any were selected.
				fCommentBuilder.buildComment(issueObject, context, jemhAdhocAutoCommentTemplate, commentSecurityLevel, sendCommentEvent);
			}
			AdHocSubmissionStatusBean status = new AdHocSubmissionStatusBean();
			status.setAutoComment(jemhAddContentAsComment);
			// The response is built here but returned only after the folder clone and reindex
			// below have finished.
			response = Response.ok(status).build();
			//clone session folder for a repeat send
			fJemhDataService.cloneSessionFolderForRepeatSend(issueObject, adhocSessionId, adhocNextSessionId);			
			reindexIssue(issueObject);
		} catch (NoRecipientsException e) {
			AdHocSubmissionStatusBean status = new AdHocSubmissionStatusBean();			
			status.setError("No recipients found, unable to send.  Check custom fields and issue entities selected.");
			status.setDetail(EMHStringUtils.getExceptionSnippet(e));			
			response = Response.ok(status).build();
		} catch (UnhandledException e) {
			LOG.error("Unhandled exception when sending adhoc notification", e);
			AdHocSubmissionStatusBean status = new AdHocSubmissionStatusBean();
			status.setError(e.getLocalizedMessage()!=null ? e.getLocalizedMessage() : "null error");
			status.setDetail(EMHStringUtils.getExceptionSnippet(e));
			response = Response.ok(status).build();
		}
		return response;
	}
	
	/**
	 * Save configuration, globally or for the issue's project depending on
	 * the rememberMe value.
	 *
	 * @return the response
	 */
	@POST	
	@RequiresXsrfCheck
	@Path("save")
	public Response saveConfiguration(
			@Context final HttpServletRequest hsr, 
			@FormParam("atl_token") final String atl_token, 
			@FormParam("issueKey") final String issueKey, 
			@FormParam("template") final Integer templateSetId,	
			@FormParam("to") final String jemhAdHocTo, 
			@FormParam("cc") final String jemhAdHocCc,
			@FormParam("bcc") final String jemhAdHocBcc,
			@FormParam("customFieldForTo") final List<String> customFieldForTo, 
			@FormParam("customFieldForCc") final List<String> customFieldForCc, 
			@FormParam("customFieldForBcc") final List<String> customFieldForBcc,
			@FormParam("entitiesForTo") final List<String> entitiesForTo, 
			@FormParam("entitiesForCc") final List<String> entitiesForCc, 
			@FormParam("entitiesForBcc") final List<String> entitiesForBcc,
			@FormParam("issueAttachments") final List<String> issueAttachments, 
			@FormParam("static-resources") final List<String> staticResources,
			@FormParam("subject") final String jemhAdHocSubjectRaw, 
			@FormParam("content") final String advancedContent,
			@FormParam("tinymce-content") final String tinyMceContent,
			@FormParam("adhocSessionId") final String rawAdhocSessionId,
			@FormParam("adhocNextSessionId") final String rawAdhocNextSessionId,
			@FormParam("customContentMarkup") final String jemhCustomAdHocContentMarkup,
			@FormParam("contentType") final String jemhAdHocContentType,
			@FormParam("addContentAsComment") final String jemhAddContentAsCommentStr,			
			@FormParam("adhocAutoCommentTemplate") final int jemhAdhocAutoCommentTemplate,
			@FormParam("commentSecurityLevel") final String commentSecurityLevel,
			@FormParam("sendCommentEvent") final String sendCommentEventStr,		
			@FormParam("immediateDelivery") final String immediateDeliveryStr,
			@FormParam("fromAddress") final String jemhSenderAddress,
			@FormParam("fromPersonal") final String jemhSenderPersonal,
			@FormParam("replyToAddress") final String jemhReplyToAddress,
			@FormParam("replyToPersonal") final String jemhReplyToPersonal,
			@FormParam("rememberMe") final String rememberMe,
			@FormParam("adhocConfigSource") final String adHocConfigSource,
			@FormParam("showAllCustomFields") final String showAllCustomFieldsStr, 
			@FormParam("uiKissMode") final String uiKissModeStr, 
			@FormParam("contentEditor") final String contentEditor,			
			@FormParam("disableMailThreading") final String disableMailThreadingStr,
			@FormParam("hideSettingsTab") final String hideSettingsTabStr,
			@FormParam("attMaxTotalSize") final String attMaxTotalSize,		
			@FormParam("excludeSubjectPrefix") final String excludeSubjPref,
			@FormParam("removeFingerPrint") final String removeFingerPrintHeader,
			@FormParam("recipientAutoUpdate") final String recptAutoUpdate,
			@FormParam("ccHandling") final List<String> ccHandling,
			@FormParam("handlingJiraUsersCF") final String handlingJiraUsersCF,
			@FormParam("handlingNonJiraUsersCF") final String handlingNonJiraUsersCF) {
		Response ret;
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);
		if(issueObject == null){
			LOG.error("Issue not found: " + issueKey);
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		String adhocSessionId = cleanSessionID(rawAdhocSessionId);
		if(adhocSessionId==null) {
			LOG.error("adhocSessionId not valid: " + rawAdhocSessionId);
			return Response.noContent().status(Response.Status.BAD_REQUEST).build();
		}
		Project project = issueObject.getProjectObject();			
		ApplicationUser au = fJac.getLoggedInUser();
		Map<String,Object> params = new HashMap<>();
		params.put("project", project);
		params.put("issue", issueObject);
		params.put("user", au);
		boolean canBrowse = isCanBrowse(issueObject);			
		boolean isAuthorized = fCondition.shouldDisplay(au, new JiraHelper(hsr, project, params));					
		// ret starts as 200 and changes only to 500 when a JAXBException occurs while saving.
		if(canBrowse && isAuthorized) {
			ret = Response.ok().build();
		} else {
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		boolean jemhAddContentAsComment = jemhAddContentAsCommentStr!=null && jemhAddContentAsCommentStr.equalsIgnoreCase(ON);
		boolean sendCommentEvent  = sendCommentEventStr!=null && sendCommentEventStr.equalsIgnoreCase(ON);
		boolean immediateDelivery  = immediateDeliveryStr!=null && immediateDeliveryStr.equalsIgnoreCase(ON);
		boolean uiKissMode  = uiKissModeStr!=null && uiKissModeStr.equalsIgnoreCase("simple");
		boolean showAllCustomFields  = showAllCustomFieldsStr!=null && showAllCustomFieldsStr.equalsIgnoreCase(ON);
		boolean disableMailThreading  = disableMailThreadingStr!=null && disableMailThreadingStr.equalsIgnoreCase(ON);
		boolean hideSettingsTab = hideSettingsTabStr!=null && hideSettingsTabStr.equalsIgnoreCase(ON);	
		boolean excludeSubjectPrefix = excludeSubjPref!=null && excludeSubjPref.equalsIgnoreCase(ON);
		// Only on counts for the fingerprint flag in this method.
		boolean removeJiraFingerPrintHeader = removeFingerPrintHeader!=null && removeFingerPrintHeader.equalsIgnoreCase(ON);
		boolean recipientAutoUpdate = recptAutoUpdate!=null && recptAutoUpdate.equalsIgnoreCase(ON);
		int attMaxTotalSizeMB  = attMaxTotalSize!=null && !attMaxTotalSize.isEmpty() ? Integer.parseInt(attMaxTotalSize) : 0;		
		String jemhAdHocContentRaw = null;
		if(advancedContent.length() > 0){
			jemhAdHocContentRaw = advancedContent;
		}else if(tinyMceContent.length() > 0){
			jemhAdHocContentRaw = tinyMceContent;
		}		
		AdHocDefaults adHocDefaults = getCustomConfig(templateSetId, jemhAdHocTo, jemhAdHocCc, jemhAdHocBcc, customFieldForTo, customFieldForCc, customFieldForBcc, entitiesForTo, entitiesForCc, entitiesForBcc, jemhAdHocSubjectRaw, jemhAdHocContentRaw, jemhCustomAdHocContentMarkup, jemhAdHocContentType,jemhAddContentAsComment, jemhAdhocAutoCommentTemplate, commentSecurityLevel, sendCommentEvent, immediateDelivery, uiKissMode, showAllCustomFields, disableMailThreading,hideSettingsTab, adHocConfigSource, attMaxTotalSizeMB, jemhSenderAddress, jemhSenderPersonal, jemhReplyToAddress, jemhReplyToPersonal, contentEditor, excludeSubjectPrefix, removeJiraFingerPrintHeader, recipientAutoUpdate,ccHandling, handlingJiraUsersCF, handlingNonJiraUsersCF);
		// rememberMe decides where to save: global needs isAuthorized() from the base class,
		// project saves for the issue's project, and any other value saves nothing yet still
		// answers 200.
		if(rememberMe.equals(ProjectAdHocSecurityBean.ConfigurationSource.global.name())){
			if(!isAuthorized()){
				LOG.warn("Non admin tried to modify global configuration, rejected");
				return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
			}
			try{
				// With a template set chosen, custom subject and content are taken from the stored
				// global settings instead of the form, so the save keeps them.
				if(templateSetId!=null && templateSetId.intValue() > 0){
					adHocDefaults.setCustContent(fConfigManager.getGlobalSettings().getCustContent());
					adHocDefaults.setCustSubject(fConfigManager.getGlobalSettings().getCustSubject());
				}
				fConfigManager.setGlobalSettings(adHocDefaults);	
				// After the global save, the project's stored config receives the new security
				// source, config source, UI mode and show-all flag, starting from a blank
				// AdHocDefaults if the project has none.
				AdHocDefaults currentProjectSettings = fConfigManager.getProjectConfig(project);
				if(currentProjectSettings==null){
					currentProjectSettings = new AdHocDefaults();
				}
				currentProjectSettings.setSecurityConfigSource(adHocDefaults.getSecurityConfigSource());								
				currentProjectSettings.setConfigSource(adHocDefaults.getConfigSource());										
				currentProjectSettings.setUiKissMode(adHocDefaults.isUiKissMode());
				currentProjectSettings.setShowAllCustomFields(adHocDefaults.isShowAllCustomFields());
				fConfigManager.setProjectSettings(project, currentProjectSettings);	
			} catch (JAXBException e) {
				LOG.error("JAXBException error finishing up global settings save: " + e.getLocalizedMessage(), e);
				ret = Response.serverError().build();
			}
		} else if(rememberMe.equals(ProjectAdHocSecurityBean.ConfigurationSource.project.name())){
			try{
				//keep the existing project security settings
				AdHocDefaults currentProjectSettings = fConfigManager.getProjectConfig(project);
				// The same template-set rule applies at project level, and the stored security
				// source, roles, groups and users are carried over so a form save leaves them
				// intact; with no stored config the form values are saved as they are.
				if(templateSetId!=null && templateSetId.intValue() > 0 && currentProjectSettings!=null){
					adHocDefaults.setCustContent(currentProjectSettings.getCustContent());
					adHocDefaults.setCustSubject(currentProjectSettings.getCustSubject());
				}
				if(currentProjectSettings!=null){
					adHocDefaults.setSecurityConfigSource(currentProjectSettings.getSecurityConfigSource());
					adHocDefaults.setSecurityRoles(currentProjectSettings.getSecurityRoles());
					adHocDefaults.setSecurityGroups(currentProjectSettings.getSecurityGroups());
					adHocDefaults.setSecurityUsers(currentProjectSettings.getSecurityUsers());				
				}
				fConfigManager.setProjectSettings(project, adHocDefaults);
			} catch (JAXBException e) {
				LOG.error("JAXBException error finishing up project settings save: " + e.getLocalizedMessage(), e);
				ret = Response.serverError().build();
			}
		}
		return ret;
	}	
	
	/**
	 * Save the user setup TemplateSet order from the ORDER UI.
	 *
	 * @param hsr the hsr
	 * @param atl_token token
	 * @param configSource global or project
	 * @param projectKey the project key
	 * @param templateSetOrder the template set order as csv of Integer IDs
	 * @return the response
	 */
	@POST
	@Path("/templateSetOrder")
	@RequiresXsrfCheck
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces(MediaType.APPLICATION_JSON)	
	public Response saveTemplateSetOrder(
			@Context final HttpServletRequest hsr, 
			@FormParam("atl_token") final String atl_token, 
			@FormParam("configSource") final String configSource,
			@FormParam("projectKey") final String projectKey,
			@FormParam("templateSetOrder") final String templateSetOrder) {			
		Response response = null;
		ApplicationUser au = fJac.getLoggedInUser();
		Project project = fProjectManager.getProjectByCurrentKey(projectKey);
		// Either project admin rights on the named project or isAuthorized() passes; the
		// unknown-project check comes after, so an unknown key answers 401 unless isAuthorized()
		// holds, then 204.
		boolean isProjectAdmin = project!=null && fPermissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, au);
		if (!isProjectAdmin && !isAuthorized()){
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		if(project==null) {
			LOG.warn("Project not found: " + projectKey);
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		if(configSource!=null) {			
			// valueOf throws IllegalArgumentException for a source name outside the enum.
			ProjectAdHocSecurityBean.ConfigurationSource configurationSource = ProjectAdHocSecurityBean.ConfigurationSource.valueOf(configSource);
			int[] newTemplateSetOrder = getTemplateSetOrderForString(templateSetOrder);
			if(configurationSource==ProjectAdHocSecurityBean.ConfigurationSource.project && projectKey!=null) {
				// The full order array is written once for each id that resolves to a stored
				// template set; if none resolve nothing is written, yet the answer is still 200.
				for(int i = 0; i < newTemplateSetOrder.length;i++) {	
					JEMHTemplateSetEntity templateSet = fTemplateManager.getTemplateSetById(newTemplateSetOrder[i]);
					if(templateSet!=null) {						
						fTemplateManager.createTemplateSortOrderConfig(projectKey, newTemplateSetOrder, TemplateSetBean.TemplateSetType.adhoc.name());
					}
				}				
				AdHocSubmissionStatusBean status = new AdHocSubmissionStatusBean();
				response = Response.ok(status).build();
			}		
			// The global order needs isAuthorized() even from a project admin and is stored with a
			// null project key.
			if(configurationSource==ProjectAdHocSecurityBean.ConfigurationSource.global){	
				if(!isAuthorized()){
					LOG.warn("Non admin tried to modify global configuration, rejected");
					return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
				}
				for(int i = 0; i < newTemplateSetOrder.length;i++) {	
					JEMHTemplateSetEntity templateSet = fTemplateManager.getTemplateSetById(newTemplateSetOrder[i]);
					if(templateSet!=null) {				
						fTemplateManager.createTemplateSortOrderConfig(null, newTemplateSetOrder, TemplateSetBean.TemplateSetType.adhoc.name());
					}
				}				
				AdHocSubmissionStatusBean status = new AdHocSubmissionStatusBean();
				response = Response.ok(status).build();				
			}			
		} else {
			LOG.warn("Configuration Source was null");
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		} 	  
		return response;
	}	
	
	/**
	 * Gets the users for the additional addressees setup from the ADHOC UI.
	 *
	 * @param hsr the hsr
	 * @param jiraUserCFIds user custom field ids
	 * @param entities issue entities
	 * @param recipientsOffer csv of manually entered recipients
	 * @param issueKey the issue key
	 * @return the response
	 */
	@GET
	@Path("/getusers")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)	
	public Response getUsers(
			@Context final HttpServletRequest hsr, 
			@QueryParam("customfield") final List<String> jiraUserCFIds,
			@QueryParam("entities") final List<String> entities,
			@QueryParam("staticlist") final String recipientsOffer,
			@QueryParam("issuekey") final String issueKey) {			
		Response response = null;
		ApplicationUser au = fJac.getLoggedInUser();
		// This lookup uses the current key and, unlike the other endpoints, does not ignore case.
		Issue issue = fIssueManager.getIssueByCurrentKey(issueKey);
		if (issue==null){
			LOG.warn("Cannot get adhoc recipients as issue not found: " + issueKey);
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		Project project = issue.getProjectObject();
		if(project==null) {
			LOG.warn("Cannot get adhoc recipients as no project found for issue: " + issue.getKey());
			return Response.noContent().status(Response.Status.NO_CONTENT).build();			
		}				
		// Access here needs project admin rights or isAuthorized(), not the ad hoc display
		// condition.
		boolean isProjectAdmin = fPermissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, au);
		if (!isProjectAdmin && !isAuthorized()){
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		List<UserWithOrigin> recipientsWithOrigin = new ArrayList<>();
		// Manual entries are split on commas without trimming, so "a, b" yields a and " b".
		if(recipientsOffer != null && recipientsOffer.trim().length() > 0){
			String[] userList = recipientsOffer.split(",");
			for(String user : userList){
				recipientsWithOrigin.add(new UserWithOrigin(user, UserOrigin.Manual.name()));
			}
		}
		// Results keep their source order, manual entries first, then entity addresses, then
		// custom field addresses, and duplicates across sources are not removed.
		if(entities!=null){
			for(String address : EMHMailAndUserUtils.getAddressesForEntities(issue, au, EMHStringUtils.toCSV(entities))){
				recipientsWithOrigin.add(new UserWithOrigin(address,UserOrigin.Entity.name()));
			}	
		}		
		if(jiraUserCFIds!=null){
			for(String address : EMHMailAndUserUtils.getAddressesForUserCustomField(issue, EMHStringUtils.toCSV(jiraUserCFIds))){
				recipientsWithOrigin.add(new UserWithOrigin(address,UserOrigin.CustomField.name()));
			}	
		}
		// With no recipients the answer is 200 with an empty body rather than an empty list.
		if(!recipientsWithOrigin.isEmpty()){
			response = Response.ok(recipientsWithOrigin).build();
		} else {
			response = Response.ok().build();
		}	  
		return response;
	}	
	
	/**
	 * Renders a preview of the given content and returns it as HTML.
	 *
	 * @param hsr the hsr
	 * @param testIssueKey the test issue key
	 * @param contentCssStyle 
	 * @param contentToRenderMarkup 
	 * @param contentToRenderType 
	 * @param contentToRender 
	 * @param actionerUser 
	 * @param actionUser 
	 * @return a Response object representing HTML
	 */
	@POST	
	@RequiresXsrfCheck
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	@Produces(MediaType.TEXT_HTML)	
	@Path("/preview")	
	@SuppressWarnings("checkstyle:ParameterNumber")
	public Response renderPreview(
			@Context final HttpServletRequest hsr, 
			@FormParam("atl_token") final String atl_token, 
			@FormParam("testIssueKey") final String testIssueKey, 
			@FormParam("contentCssStyle") int contentCssStyle,
			@FormParam("contentToRenderMarkup") final String contentToRenderMarkup,	
			@FormParam("contentToRenderType") final String contentToRenderType,			
			@FormParam("contentToRender") final String contentToRender,	
			@FormParam("actionerUser") final String actionerUser,
			@FormParam("actionUser") final String actionUser) {
		Response response;
		ApplicationUser au = fJac.getLoggedInUser();
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(testIssueKey);
		if(issueObject == null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		Project project = issueObject.getProjectObject();
		Map<String,Object> params = new HashMap<>();
		if(assertUserIsValidatedForAdhoc(hsr, au, issueObject, project, params)) {						
			// Delegates to generatePreview, passing null for the two arguments not taken from the
			// form.
			TemplateSetResource fTemplateSetResource = getTemplateSetResource();				
			response = fTemplateSetResource.generatePreview(testIssueKey, null, contentCssStyle, contentToRenderMarkup, contentToRenderType, contentToRender, null, actionerUser, actionUser);				
		} else {							
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();									
		}			
		return response;
	}	
	
	/**
	 * Puts project, issue and user into the caller's params map before evaluating the display
	 * condition, so callers pass an empty map; a null user returns false without logging.
	 */
	private boolean assertUserIsValidatedForAdhoc(
			@Context final HttpServletRequest hsr,
			ApplicationUser actionUserObj, Issue issueObject, Project project, Map<String, Object> params){
		boolean authorized = false;
		if(actionUserObj != null) {
			params.put("project", project);
			params.put("issue", issueObject);
			params.put("user", actionUserObj);		
			boolean canBrowse = isCanBrowse(issueObject);			
			boolean isAuthorized = fCondition.shouldDisplay(actionUserObj, new JiraHelper(hsr, project, params));					
			if(canBrowse && isAuthorized) {
				authorized = true;
			} else {
				LOG.info("User:" + actionUserObj.getName() + " not authorized for AdHoc from: " + issueObject.getKey());				
			}
		}
		return authorized;
	}

	/**
	 * Download template set.
	 *
	 * @param hsr the hsr
	 * @param atl_token security token
	 * @param templateSetId the template set id
	 * @param testIssueKey the test issue key
	 * @return the response
	 */
	@GET
	@Path("/download/{templateSetId}")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadTemplateSet(		
			@Context final HttpServletRequest hsr, 
			@QueryParam("atl_token") final String atl_token, 	
			@PathParam("templateSetId") final Integer templateSetId,
			@QueryParam("issueKey") final String testIssueKey) {
		Response response;
		ApplicationUser au = fJac.getLoggedInUser();
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(testIssueKey);
		if(issueObject == null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		Project project = issueObject.getProjectObject();
		Map<String,Object> params = new HashMap<>();
		if(assertUserIsValidatedForAdhoc(hsr, au, issueObject, project, params)) {						
			TemplateSetResource fTemplateSetResource = getTemplateSetResource();				
			// The template set is generated by id alone; the issue only serves the access check.
			response = fTemplateSetResource.generateTemplateSet(templateSetId);				
		} else {							
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();									
		}			
		return response;
	}

	/**
	 * Render template.
	 *
	 * @param hsr the hsr
	 * @param atl_token security token
	 * @param issueKey the issue key
	 * @param templateSetId the template id
	 * @param sessionId the session id
	 * @return the response
	 */
	@GET
	@Path("/renderHtmlTemplate")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response renderTemplate(		
			@Context final HttpServletRequest hsr, 
			@QueryParam("atl_token") final String atl_token, 
			@QueryParam("issueKey") final String issueKey, 
			@QueryParam("templateId") final int templateSetId,
			@QueryParam("sessionId") final String sessionId) {
		Response response;
		ApplicationUser au = fJac.getLoggedInUser();
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);
		if(issueObject == null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		Project project = issueObject.getProjectObject();
		Map<String,Object> params = new HashMap<>();
		if(assertUserIsValidatedForAdhoc(hsr, au, issueObject, project, params)) {						
			TemplateSetResource fTemplateSetResource = getTemplateSetResource();				
			// The session id is passed through unchecked; only the issue key goes through the
			// access check.
			response = fTemplateSetResource.generateHtmlTemplate(issueKey, templateSetId, sessionId);				
		} else {							
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();									
		}			
		return response;
	}		

	/**
	 * Get scriptlets.
	 *
	 * @param hsr the hsr
	 * @param atl_token security token
	 * @param issueKey the issue key
	 * @return the response
	 */
	@GET
	@Path("/scriptlets")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response getScriptlets(		
			@Context final HttpServletRequest hsr, 
			@QueryParam("atl_token") final String atl_token, 
			@QueryParam("issueKey") final String issueKey) {
		Response response;
		ApplicationUser au = fJac.getLoggedInUser();
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase(issueKey);
		if(issueObject == null){
			return Response.noContent().status(Response.Status.NO_CONTENT).build();
		}
		Project project = issueObject.getProjectObject();
		Map<String,Object> params = new HashMap<>();
		if(assertUserIsValidatedForAdhoc(hsr, au, issueObject, project, params)) {						
			TemplateSetResource fTemplateSetResource = getTemplateSetResource();				
			response = fTemplateSetResource.generateScriptlets(issueKey);				
		} else {							
			response = Response.noContent().status(Response.Status.UNAUTHORIZED).build();									
		}			
		return response;
	}

	/**
	 * Builds a new TemplateSetResource on every call from this resource's dependencies; nothing of
	 * it is kept here between requests.
	 */
	private TemplateSetResource getTemplateSetResource() {
		return new TemplateSetResource(fAos, 
				fData, 
				fJda, 
				fPlm, 
				fTemplateManager,
				fMessageMgrUtils,
				fTemplateIssueFactory,
				fRendererManager,
				fCssInliner, 
				fContextProvider, 
				fConfigFactory,
				fVelocityManager,
				fAdhocMailManager,
				fScriptEngineManager, fStaticAccessor);
	}
	
	/**
	 * Element type of the getUsers list; field access means the two private fields are what gets
	 * serialised.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement
	private static class UserWithOrigin {
	    
		private String email;
		private String origin;			
		
		public UserWithOrigin(String email, String origin) {
			this.email = email;
			// An origin that does not name a UserOrigin constant is stored as Invalid; setOrigin
			// bypasses this check.
			this.origin = EnumUtils.isValidEnum(UserOrigin.class, origin) ? origin : "Invalid";
		}
		
		public void setEmail(String email) {
			this.email = email;
		}		

		public void setOrigin(String origin) {
			this.origin = origin;
		}

		public String getEmail() {
			return email;
		}
		
		public String getOrigin() {
			return origin;
		}
	}	
	
	/**
	 * Callers pass origins by name(), and EnumUtils.isValidEnum matches them case-sensitively.
	 */
	private enum UserOrigin {
	    Manual, Entity, CustomField
	}
	
	/**
	 * Trims the whole string, splits on commas and keeps entries Integer.parseInt accepts, in
	 * order: "3,7,x,12" gives [3, 7, 12], while "3, 7" gives [3] because " 7" does not parse.
	 */
	private int[] getTemplateSetOrderForString(String templateSetOrder){
		//convert to array from CSV
		List<Integer> templateOrderList = new ArrayList<Integer>();
		String[] splitIds = templateSetOrder.trim().split(",");
		for(String anId : splitIds) {
			try{
				int id = Integer.parseInt(anId);
				templateOrderList.add(id);
			} catch (NumberFormatException nfe) {
				//skip non-numeric ids
			}
		}
		// Empty or all-invalid input yields an empty array, so the save loops write nothing.
		return templateOrderList.stream().mapToInt(Integer::intValue).toArray();
		
	}
	
	/**
	 * Maps raw form values onto a new AdHocDefaults without reading stored settings; the sender,
	 * reply-to and typed recipient strings and the six recipient lists must be non-null since
	 * isEmpty is called on them, and empty ones leave the field unset.
	 */
	private AdHocDefaults getCustomConfig(Integer templateSetId, 
			String jemhAdHocTo, 
			String jemhAdHocCc, 
			String jemhAdHocBcc, 
			List<String> customFieldForTo, 
			List<String> customFieldForCc, 
			List<String> customFieldForBcc, 
			List<String> entitiesForTo, 
			List<String> entitiesForCc, 
			List<String> entitiesForBcc, 
			String jemhAdHocSubject, 
			String jemhAdHocContent,
			String jemhCustomAdHocContentMarkup,
			String jemhAdHocContentType,
			boolean jemhAddContentAsComment,
			int adhocAutocommentTemplate,
			String commentSecurityLevel,
			boolean sendCommentEvent,
			boolean immediateDelivery,
			boolean uiKissMode,
			boolean showAllCustomFields,
			boolean disableMailThreading,
			boolean hideSettingsTab,
			String adHocConfigSource,
			int attMaxTotalSizeMB,
			String jemhSenderAddress,
			String jemhSenderPersonal,
			String jemhReplyToAddress,
			String jemhReplyToPersonal,
			String contentEditor,
			boolean excludeSubjectPrefix,
			boolean removeFingerPrint,
			boolean recipientAutoUpdate,
			List<String> ccHandling, 
			String handlingJiraUsersCF, 
			String handlingNonJiraUsersCF){
		AdHocDefaults adHocDefaults = new AdHocDefaults();
		// Content type accepts text or html in any case, lowercased with Locale.ROOT before
		// valueOf, so HTML gives html; anything else, including null, becomes text.
		if(jemhAdHocContentType!=null&&(jemhAdHocContentType.equalsIgnoreCase("text")||jemhAdHocContentType.equalsIgnoreCase("html"))){
			IJEMHTransportProvider.TransportContentType type = IJEMHTransportProvider.TransportContentType.valueOf(jemhAdHocContentType.toLowerCase(Locale.ROOT));
			adHocDefaults.setContentType(type.name());
		} else {
			adHocDefaults.setContentType(IJEMHTransportProvider.TransportContentType.text.name());
		}
		// A null markup defaults to wiki, matching the default sendMessage puts into the context.
		if(jemhCustomAdHocContentMarkup!=null){
			adHocDefaults.setCustomContentMarkup(jemhCustomAdHocContentMarkup);				
		} else {
			adHocDefaults.setCustomContentMarkup("wiki");
		}
		if(!jemhSenderAddress.isEmpty()){
			adHocDefaults.setFromAddress(jemhSenderAddress);
		}
		if(!jemhSenderPersonal.isEmpty()){
			adHocDefaults.setFromPersonal(jemhSenderPersonal);
		}
		if(!jemhReplyToAddress.isEmpty()){
			// Angle brackets are stripped from the reply-to address and double quotes from its
			// personal name, then both are trimmed.
			adHocDefaults.setReplyToAddress(jemhReplyToAddress.replaceAll("<", "").replaceAll(">", "").trim());
		}
		if(!jemhReplyToPersonal.isEmpty()){
			adHocDefaults.setReplyToPersonal(jemhReplyToPersonal.replaceAll("\"", "").trim());
		}
		if(!jemhAdHocTo.isEmpty()){
			adHocDefaults.setTo(jemhAdHocTo);	
		}
		// Field and entity lists are stored as CSV strings built by EMHStringUtils.toCSV.
		if(!customFieldForTo.isEmpty()){
			String csv = EMHStringUtils.toCSV(customFieldForTo);
			adHocDefaults.setToCustField(csv);			
		}
		if(!entitiesForTo.isEmpty()){
			String csv = EMHStringUtils.toCSV(entitiesForTo);
			adHocDefaults.setToEntities(csv);			
		}
		if(!jemhAdHocCc.isEmpty()){
			adHocDefaults.setCc(jemhAdHocCc);	
		}
		if(!customFieldForCc.isEmpty()){
			String csv = EMHStringUtils.toCSV(customFieldForCc);
			adHocDefaults.setCcCustField(csv);			
		}
		if(!entitiesForCc.isEmpty()){
			String csv = EMHStringUtils.toCSV(entitiesForCc);
			adHocDefaults.setCcEntities(csv);			
		}
		if(!jemhAdHocBcc.isEmpty()){
			adHocDefaults.setBcc(jemhAdHocBcc);	
		}
		if(!customFieldForBcc.isEmpty()){
			String csv = EMHStringUtils.toCSV(customFieldForBcc);
			adHocDefaults.setBccCustField(csv);			
		}
		if(!entitiesForBcc.isEmpty()){
			String csv = EMHStringUtils.toCSV(entitiesForBcc);
			adHocDefaults.setBccEntities(csv);			
		}
		// Only positive template set ids are stored; null or 0 leaves the id unset.
		if(templateSetId!=null && templateSetId > 0){
			adHocDefaults.setTemplateSetId(templateSetId);
		}		
		if(jemhAdHocContent!=null) {
			jemhAdHocContent = jemhAdHocContent.trim();
		}		
		// Trimmed content is stored with five newlines appended; null content stays null.
		adHocDefaults.setCustContent(jemhAdHocContent!=null ? jemhAdHocContent +"\n\n\n\n\n" : null);
		if(jemhAdHocSubject!=null){
			jemhAdHocSubject = jemhAdHocSubject.trim();
		}
		adHocDefaults.setCustSubject(jemhAdHocSubject);
		adHocDefaults.setCommentSecurityLevel(commentSecurityLevel);
		adHocDefaults.setAddContentAsComment(jemhAddContentAsComment);
		adHocDefaults.setAdhocAutocommentTemplate(adhocAutocommentTemplate);
		adHocDefaults.setSendCommentEvent(sendCommentEvent);
		adHocDefaults.setImmediateDelivery(immediateDelivery);
		if(contentEditor!=null){
			adHocDefaults.setContentEditor(contentEditor);
		}			
		adHocDefaults.setConfigSource(adHocConfigSource);
		adHocDefaults.setAttMaxTotalSize(attMaxTotalSizeMB);
		adHocDefaults.setUiKissMode(uiKissMode);
		adHocDefaults.setShowAllCustomFields(showAllCustomFields);
		adHocDefaults.setDisableMailThreading(disableMailThreading);
		adHocDefaults.setHideSettingsTab(hideSettingsTab);
		adHocDefaults.setExcludeSubjPref(excludeSubjectPrefix);
		adHocDefaults.setRemoveJiraFingerPrintHeader(removeFingerPrint);
		adHocDefaults.setRecipientAutoUpdate(recipientAutoUpdate);
		// cc handling is stored as an array only when values were sent; otherwise it stays unset,
		// which sendMessage treats as no auto update.
		if(ccHandling!=null && !ccHandling.isEmpty()) {
			String[] recipientHandling = ccHandling.toArray(new String[0]);
			adHocDefaults.setCcHandling(recipientHandling);
		} 
		adHocDefaults.setHandlingJiraUsersCF(handlingJiraUsersCF);
		adHocDefaults.setHandlingNonJiraUsersCF(handlingNonJiraUsersCF);
		return adHocDefaults;
	}
	
	/**
	 * Reindex issue, retrying while the index may be locked.
	 *
	 * @param anIssueObject the an issue object
	 */
	private void reindexIssue(Issue anIssueObject) {
		// Reloads the issue by key from the issue manager, so the object reindexed reflects
		// changes made during the request, such as a new comment.
		Issue issueToReindex = ComponentAccessor.getIssueManager().getIssueObject(anIssueObject.getKey());
		int count = 0;
		boolean indexed = false;
		// Each IndexException counts as a failure and waits 2 seconds, while success ends the loop
		// at once; two failures then a success means three attempts and 4 seconds of waiting.
		do {
			try {
				LOG.debug("Reindexing issue after modification: " + issueToReindex.getKey() + ", try " + count + "/" + MAX_INDEX_RETRY);
				ComponentAccessor.getComponent(IssueIndexingService.class).reIndex(issueToReindex);
				indexed = true;
			} catch (IndexException ie) {
				count++;
				LOG.debug("Unable to index issue due possible lock: " + ie.getLocalizedMessage() + ", waiting " + (INDEX_THREAD_WAIT_SECS * 1000));
				try {
					Thread.sleep(INDEX_THREAD_WAIT_SECS * 1000);
				}
				catch (InterruptedException e1) {LOG.debug("Interrupted trying to reindex issue " + anIssueObject.getKey(), e1);
					// Restoring the interrupt flag makes any later sleep throw at once, so the
					// remaining retries run without waiting.
					Thread.currentThread().interrupt();
				}
			}
        } while(!indexed && count < MAX_INDEX_RETRY);
		// count reaches the limit only after five failures, so this error is logged once when
		// every attempt failed.
		if(count >= MAX_INDEX_RETRY) {
			LOG.error("Failed to reindex issue " + issueToReindex.getKey() + " after " + MAX_INDEX_RETRY + " attempts.  Some data will be missing from searches until reindexing occurs");
		}
		
	}	
}
