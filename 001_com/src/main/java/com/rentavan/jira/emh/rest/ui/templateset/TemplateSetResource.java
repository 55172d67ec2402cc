/*
 * Serves the REST endpoints under /templateset that render template sets, scriptlets and Velocity
 * or wiki previews against Jira issues and mail messages, and that export or list stored template
 * sets. Most endpoints check isAuthorized and then hand off to a public generate method, which
 * adds isCanBrowse checks for issue-based work. Velocity rendering goes through
 * fVelocityManager.getEncodedBodyForContent with the site base URL and a context from the context
 * provider or the ad hoc message manager. Previews are then wiki-rendered, CSS-inlined, cut down
 * to body content and have cid image references rewritten to icon URLs. generateHtmlTemplate can
 * write static resource copies and an encrypted header file into a per-issue, per-session folder,
 * which clearSession later empties while keeping the header files.
 */
package com.rentavan.jira.emh.rest.ui.templateset;

import com.atlassian.botocss.Botocss;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.mail.CssInliner;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.rest.ui.model.ScriptletBean;
import com.rentavan.jira.emh.rest.ui.model.SubmissionStatus;
import com.rentavan.jira.emh.rest.ui.model.TransportTemplateSet;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.IJemhConfigFactory;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;
import com.rentavan.jira.emh.ui.ao.JEMHThemeEntity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * Failures are mostly reported inside a 200 response body (exception snippets, SubmissionStatus or
 * warning markup) rather than as error statuses. Authorization problems, bad session ids and a
 * missing action user produce 400 or 401, and a missing issue or template set gives 204 in
 * generateHtmlTemplate.
 */
@Path("/templateset")
public class TemplateSetResource extends AbstractJEMHResource
{

	private static final Logger LOG = Logger.getLogger( TemplateSetResource.class );
	/**
	 * Tokens matched against the contentToRenderType values (html, text) and the
	 * contentToRenderMarkup values (wiki, velowiki, velocity) in generatePreview; equals is used,
	 * so the comparisons are case-sensitive.
	 */
	private static final String HTML = "html";
	private static final String TEXT = "text";
	private static final String WIKI = "wiki";
	private static final String VELOWIKI = "velowiki";
	private static final String VELOCITY = "velocity";
	/**
	 * Resolves a runtime config from a profile id; only renderVelocityMarkup uses it.
	 */
	private final IJemhConfigFactory fConfigFactory;

	private IJEMHActiveObjectService fAos;

	private IJEMHTemplateManager fTemplateManager;

	private IssueManager fIssueManager;

	private MessageMgrUtils fMessageMgrUtils;

	private IJEMHGenericContextProvider fContextProvider;

	private UserManager fUserManager;

	private IJEMHVelocityManager fVelocityManager;

	private ApplicationProperties fJiraApplicationProperties;

	private TemplateIssueFactory fTemplateIssueFactory;

	private JiraAuthenticationContext fAuthContext;

	private RendererManager fRendererManager;

	private CssInliner fCssInliner;

	private JEMHDataService fDataService;

	private IJEMHAdhocMessageManager fAdhocMailManager;

	private IJEMHScriptEngineManager fScriptEngineManager;

	private JemhStaticAccessor fStaticAccessor;

	/**
	 * One report object, created in the constructor and passed to every getGenericScriptContext
	 * call in renderVelocityMarkup, so all those calls share the same instance.
	 */
	private IJEMHInboundReport fNoOpReport;

	/**
	 * Some collaborators arrive by injection, while the issue manager, user manager, application
	 * properties and authentication context are looked up once from ComponentAccessor here and
	 * kept in fields.
	 */
	public TemplateSetResource( IJEMHActiveObjectService aos, JEMHDataService data, JiraDataAccessor jda, @ComponentImport PluginLicenseManager plm, IJEMHTemplateManager templateManager,
			MessageMgrUtils messageMgrUtils, @ComponentImport TemplateIssueFactory tif, @ComponentImport RendererManager rendererManager, @ComponentImport CssInliner cssInliner,
			IJEMHGenericContextProvider contextProvider, IJemhConfigFactory configFactory, IJEMHVelocityManager velocityManager, IJEMHAdhocMessageManager adhocMailManager,
			IJEMHScriptEngineManager scriptEngineManager, JemhStaticAccessor staticAccessor )
	{
		super( aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(), ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm, velocityManager );
		fAos = aos;
		fDataService = data;
		fTemplateManager = templateManager;
		fIssueManager = ComponentAccessor.getIssueManager();
		fMessageMgrUtils = messageMgrUtils;
		fUserManager = ComponentAccessor.getUserManager();
		fVelocityManager = velocityManager;
		fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
		fTemplateIssueFactory = tif;
		fAuthContext = ComponentAccessor.getJiraAuthenticationContext();
		fRendererManager = rendererManager;
		fCssInliner = cssInliner;
		fContextProvider = contextProvider;
		fConfigFactory = configFactory;
		fAdhocMailManager = adhocMailManager;
		fScriptEngineManager = scriptEngineManager;
		fStaticAccessor = staticAccessor;
		fNoOpReport = new InboundMailProcessingReport();
	}

	/**
	 * Renders posted Velocity markup as plain text against a context built from a profile and a
	 * mail message. The message is the built-in fake message when testCaseId is null or empty, and
	 * otherwise the stored test case email. Unauthorized callers get 401, and a Velocity failure
	 * comes back as a 200 text body.
	 */
	@POST
	@Path("/renderVelocity")
	@RequiresXsrfCheck
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	public Response renderVelocityMarkup( @Context HttpServletRequest hsr, @FormParam("atl_token") String atl_token, @FormParam("velocityMarkup") String velocityMarkup,
			@FormParam("profileId") int profileId, @FormParam("testCaseId") String testCaseId )
	{
		Response response;
		if ( !isAuthorized())
		{
			response = Response.noContent().status( Status.UNAUTHORIZED ).build();
		} else
		{
			// Each "&amp;" becomes "&" before rendering, so posted "a &amp;&amp; b" is rendered as
			// "a && b".
			String contentToRender = velocityMarkup.replace( "&amp;", "&" );
			Map<String, Object> contextParameters = null;
			// Load the message, either the built-in fake message or a test case
			try
			{
				byte[] data = null;
				if ( testCaseId == null || testCaseId.length() == 0 )
				{
					// Load the built-in fake message data
					data = fDataService.getFakeMessageData();
				} else
				{
					// Load data from the test case
					JEMHTestCaseEmailEntity testcase = fAos.getTestCaseEmailById( Integer.valueOf( testCaseId ) );
					// An unknown test case id leaves data null; this is logged below and rendering
					// continues with a null message rather than failing. A non-numeric testCaseId
					// makes Integer.valueOf throw NumberFormatException, which the IO/messaging
					// catch below does not handle.
					if ( testcase != null )
					{
						data = fDataService.getTestMailContent( testcase );
					}
				}
				Message message = null;
				if ( data != null )
				{
					// The raw bytes are parsed into a MimeMessage without any mail session.
					message = new MimeMessage( null, new ByteArrayInputStream( data ) );
				} else
				{
					LOG.error( "Data cannot be found for test case ID: " + testCaseId );
				}
				// Create the Context
				if ( profileId <= 0 )
				{
					// This IllegalStateException is not caught by the IO/messaging handler below,
					// so a missing or non-positive profileId makes the whole request fail instead
					// of rendering.
					String msg = "/template/renderVelocity profileId not set";
					LOG.error( msg );
					throw new IllegalStateException( msg );
				}
				// initWith runs before getGenericScriptContext, which receives this same config;
				// the message passed in may be null.
				IJEMHRuntimeConfig config = fConfigFactory.getRuntimeConfigFor( profileId );
				config.initWith( message, null );
				contextParameters = fContextProvider.getGenericScriptContext( message, config, fNoOpReport, fScriptEngineManager, fStaticAccessor );
				if ( message != null )
				{
					// "message" is always set, either to the parsed message or to a placeholder
					// string, so templates that reference $message get a value either way.
					contextParameters.put( "message", message );
				} else
				{
					contextParameters.put( "message", "Message or Test Case could not be loaded" );
				}
				// See if we can add a related issue
				EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils( config );
				// locateIssue searches for an issue related to the message; only a final match
				// goes into the context, wrapped as a TemplateIssue under "issue".
				EMHMailAndUserUtils.RelatedIssueMatch issueMatch = mailUtils.locateIssue( message );
				Issue issue = issueMatch.getFinalMatch();
				if ( issue != null && fTemplateIssueFactory != null )
				{
					TemplateIssue templateIssue = fTemplateIssueFactory.getTemplateIssue( issue );
					contextParameters.put( "issue", templateIssue );
				}
			} catch ( IOException | MessagingException e )
			{
				// If the failure happens before getGenericScriptContext runs, contextParameters is
				// still null when rendering runs below. The failure itself is only logged.
				LOG.error( "Failed to load data for test case ID: " + testCaseId, e );
			}
			// Render the Context to XHTML if valid
			String baseUrl = fJiraApplicationProperties.getString( APKeys.JIRA_BASEURL );
			try
			{
				// The output is trimmed before the error check, so leading and trailing whitespace
				// never reaches the client.
				String renderedText = fVelocityManager.getEncodedBodyForContent( contentToRender, baseUrl, contextParameters ).trim();

				// check for special value that could be valid but is really an
				// error
				boolean isDataAnError = renderedText.contains( "An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug." );
				// The velocity manager can return its stock error sentence as ordinary output.
				// Such text is logged in full, and the reply is cut to at most 30 lines.
				if ( isDataAnError )
				{
					LOG.error( renderedText );
					// snippedRenderedText is reset to the text before each newline until 30
					// newlines have been counted, and then the loop stops. With 40 lines it holds
					// the first 30; with no newline at all it stays null.
					int newLineCutOff = 30;
					int newLineCount = 0;
					String snippedRenderedText = null;
					for ( int i = 0; i < renderedText.length(); i++ )
					{
						char c1 = renderedText.charAt( i );
						if ( c1 == '\n' && newLineCount != newLineCutOff )
						{
							// build up the string
							snippedRenderedText = renderedText.substring( 0, i );
							newLineCount++;
						} else if ( newLineCount == newLineCutOff )
						{
							break;
						}
					}
					// A null snippet means the error text had no newline, so it is returned
					// unchanged.
					if ( snippedRenderedText == null )
					{
						// nothing of value, just output as is
						response = Response.ok( renderedText, MediaType.TEXT_PLAIN_TYPE ).build();
					} else
					{
						response = Response.ok( snippedRenderedText, MediaType.TEXT_PLAIN_TYPE ).build();
					}
				} else
				{
					response = Response.ok( renderedText, MediaType.TEXT_PLAIN_TYPE ).build();
				}
			} catch ( VelocityException ve )
			{
				String errorMsg = EMHStringUtils.getExceptionSnippet( ve );
				// Velocity exceptions come back as a 200 text body holding the exception snippet,
				// so the client sees the error as rendered output rather than as an HTTP failure.
				response = Response.ok( errorMsg, MediaType.TEXT_PLAIN_TYPE ).entity( errorMsg ).build();
			}
		}
		return response;
	}

	/**
	 * Empties the ad hoc upload folder for an issue and session. It needs an existing issue,
	 * browse permission and a valid token, or else it returns 401. A sessionId that is not a
	 * single folder name gets 400, while a null sessionId is passed on to
	 * getJEMHAdHocAutoUploadFolder.
	 */
	@DELETE
	@Path("/clearsession")
	@RequiresXsrfCheck
	public Response clearSession( @QueryParam("issueKey") String issueKey, @QueryParam("sessionId") String sessionId, @QueryParam("atl_token") String atlToken )
	{
		Issue issue = fIssueManager.getIssueByKeyIgnoreCase( issueKey );
		if ( issue != null && isCanBrowse( issue ) && isTokenValid( atlToken ) )
		{
			if ( sessionId != null && !isSingleFolderName( sessionId ) )
			{
				return Response.status( Status.BAD_REQUEST ).build();
			}
			// listFiles returns null when the folder does not exist or is not a directory, and the
			// null check treats that as nothing to delete. The isFile test skips subdirectories.
			File jemhSubDir = fDataService.getJEMHAdHocAutoUploadFolder( issueKey, sessionId );
			// Remove all non-intentional attached files and retain the
			// stored header files
			File[] imageList = jemhSubDir.listFiles();
			if ( imageList != null )
			{
				for ( int i = 0; i < imageList.length; i++ )
				{
					if ( imageList[ i ].isFile())
					{
						// Files ending in _header.dat are the ones saveCustomMailHeaderResource
						// writes, so they outlive a session clear; for example 12_header.dat is
						// kept while logo.png is deleted.
						if ( !imageList[ i ].getName().endsWith( "_header.dat" ) )
						{
							if ( !imageList[ i ].delete() )
							{
								LOG.error( "Failed to delete adhoc session image file: " + imageList[ i ].getAbsolutePath() );
							}
						}
					}
				}
			}
			// Now clear out the intended attachments in the sub-folder
			File manualUploadSubdir = new File( jemhSubDir, "adhoc_manual_uploads" );
			// Only the files in the manual uploads subfolder are removed and the folder itself
			// stays. A delete failure is logged and does not stop the loop.
			if ( manualUploadSubdir.exists() )
			{
				File[] manualAttachments = manualUploadSubdir.listFiles();
				if ( manualAttachments != null )
				{
					for ( int i = 0; i < manualAttachments.length; i++ )
					{
						if ( manualAttachments[ i ].isFile())
						{
							if ( !manualAttachments[ i ].delete() )
							{
								LOG.error( "Failed to delete adhoc session manual attachment: " + manualAttachments[ i ].getAbsolutePath() );
							}
						}
					}
				}
			}
			return Response.ok().build();
		} else
		{
			return Response.noContent().status( Status.UNAUTHORIZED ).build();
		}
	}

	/**
	 * Returns the scriptlets that can be rendered for an issue as a JSON array. The authorization
	 * gate is here; the issue-level checks are in generateScriptlets.
	 */
	@GET
	@Path("/scriptlets")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response getScriptlets( @QueryParam("issueKey") String issueKey, @QueryParam("atl_token") String atl_token )
	{
		Response response;
		if ( isAuthorized())
		{
			response = generateScriptlets( issueKey );
		} else
		{
			response = Response.noContent().status( Status.UNAUTHORIZED ).build();
		}
		return response;
	}

	/**
	 * Builds the scriptlet list for an issue. A null key or an unknown issue gives an empty array
	 * with 200, and missing browse permission gives 401. Each scriptlet-type template set within
	 * the issue's project scope has its HTML rendered; sets that fail to render are dropped, and
	 * the rest are sorted by title.
	 */
	public Response generateScriptlets( String issueKey )
	{
		Response response;
		if ( issueKey != null )
		{
			Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase( issueKey );
			ScriptletBean[] arr;
			if ( issueObject != null )
			{
				if ( !isCanBrowse( issueObject ) )
				{
					return Response.noContent().status( Status.UNAUTHORIZED ).build();
				}
				String projectKey = ( issueObject.getProjectObject() ).getKey();
				// All scriptlet-type template sets are fetched once and then filtered by project
				// in the loop below.
				JEMHTemplateSetEntity[] scriptletEntities = fTemplateManager.getTemplateSets( null, TemplateSetBean.TemplateSetType.scriptlet, 0 );
				if ( scriptletEntities.length > 0 )
				{
					List<ScriptletBean> toAdd = new ArrayList<ScriptletBean>();
					for ( JEMHTemplateSetEntity scriptletEntity : scriptletEntities )
					{
						JEMHTemplateSetProjectLink[] projectLinks = scriptletEntity.getProjectLinks();
						boolean isInProjectScope = false;
						// An empty link array means the scriptlet is global. Otherwise one link
						// must match the issue's project key exactly, so links [ABC, DEF] admit an
						// issue in DEF but not one in XYZ.
						if ( projectLinks.length != 0 )
						{
							for ( JEMHTemplateSetProjectLink projectLink : projectLinks )
							{
								if ( projectLink.getProjectKey().equals( projectKey ) )
								{
									isInProjectScope = true;
									break;
								}
							}
						}
						else
						{
							// no project scope
							isInProjectScope = true;
						}
						if ( isInProjectScope )
						{
							String title = scriptletEntity.getName();
							String description = scriptletEntity.getDescription();
							String template = scriptletEntity.getHtml();
							// A generic context for the logged-in user and this issue is requested
							// for every scriptlet rather than built once for the whole loop.
							Map<String, Object> context = fMessageMgrUtils.getGenericContext( fAuthContext.getLoggedInUser(), issueObject, fContextProvider );
							String renderedContent = render( template, context );
							// render returns null on any exception, which is how a broken
							// scriptlet is skipped instead of failing the whole list.
							if ( renderedContent != null )
							{
								toAdd.add( new ScriptletBean( title, description, renderedContent, projectKey ) );
							}
							else
							{
								LOG.debug( "Ignoring scriptlet: [id=" + scriptletEntity.getID() + ", title=" + title + "] it could not be rendered" );
							}
						}
					}
					arr = new ScriptletBean[ toAdd.size() ];
					// String.compareTo orders by UTF-16 code unit, so capitals sort first: "Zeta"
					// comes before "alpha".
					Collections.sort( toAdd, new Comparator<ScriptletBean>()
					{
						@Override
						public int compare( ScriptletBean arg0, ScriptletBean arg1 )
						{
							return arg0.getTitle().compareTo( arg1.getTitle() );
						}
					} );
					toAdd.toArray( arr );
				} else
				{
					arr = new ScriptletBean[ 0 ];
				}
			} else
			{
				arr = new ScriptletBean[ 0 ];
			}
			response = Response.ok( arr, MediaType.APPLICATION_JSON ).build();
		} else
		{
			ScriptletBean[] arr = new ScriptletBean[ 0 ];
			response = Response.ok( arr, MediaType.APPLICATION_JSON ).build();
		}
		return response;
	}

	/**
	 * Prepends the merged macros from fAos so the macros defined there are available to the
	 * template, and renders with the site base URL. Every exception is caught and logged and null
	 * is returned, so callers must treat null as a failed render.
	 */
	private String render( String template, Map<String, Object> context )
	{
		String renderedContent = null;
		try
		{
			renderedContent = fVelocityManager.getEncodedBodyForContent( fAos.getMergedMacros() + template, fJiraApplicationProperties.getString( APKeys.JIRA_BASEURL ), context );
		} catch ( Exception e )
		{
			LOG.error( "failed to render templateSet : " + e.getLocalizedMessage() );
		}
		return renderedContent;
	}

	/**
	 * Returns a template set rendered for an issue as a JSON bean. Session resources are stored
	 * only when a sessionId is given.
	 */
	@GET
	@Path("/renderHtmlTemplate")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response renderTemplate( @Context HttpServletRequest hsr, @QueryParam("atl_token") String atl_token,
			@QueryParam("issueKey") String issueKey, @QueryParam("templateId") int templateId,
			@QueryParam("sessionId") String sessionId )
	{
		Response response;
		if ( isAuthorized())
		{
			response = generateHtmlTemplate( issueKey, templateId, sessionId );
		} else
		{
			response = Response.noContent().status( Status.UNAUTHORIZED ).build();
		}
		return response;
	}

	/**
	 * Renders the cached template set templateId against an ad hoc notification context for the
	 * issue and returns its HTML and subject. A missing issue or template set gives 204. Missing
	 * browse permission, or an issue outside the set's linked projects, gives 401.
	 */
	public Response generateHtmlTemplate( @QueryParam("issueKey") String issueKey, @QueryParam("templateId") int templateId, @QueryParam("sessionId") String sessionId )
	{
		Response response = null;
		Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase( issueKey );
		if ( issueObject != null )
		{
			if ( !isCanBrowse( issueObject ) )
			{
				return Response.noContent().status( Status.UNAUTHORIZED ).build();
			}
			JEMHTemplateSetEntity cachedTemplate = fTemplateManager.getCachedTemplateSetById( templateId );
			if ( cachedTemplate != null )
			{
				JEMHTemplateSetProjectLink[] projectLinks = cachedTemplate.getProjectLinks();
				boolean issueIsInProjectScope = false;
				// When links are present, the issue's project key must equal one of them; a
				// non-null empty array matches nothing and so returns 401. A null array skips the
				// scope check entirely.
				if ( projectLinks != null )
				{
					for ( JEMHTemplateSetProjectLink projectLink : projectLinks )
					{
						if ( projectLink.getProjectKey().equals( issueObject.getProjectObject().getKey() ) )
						{
							issueIsInProjectScope = true;
							break;
						}
					}
					if ( !issueIsInProjectScope )
					{
						response = Response.noContent().status( Status.UNAUTHORIZED ).build();
						return response;
					}
				}
				TemplateSetBean templateBean = new TemplateSetBean();
				Map<String, Object> transientVars = new HashMap<String, Object>();
				transientVars.put( "issue", issueObject );
				// The context comes from the ad hoc message manager, which is given a transient
				// map that holds only the issue under "issue".
				Map<String, Object> context = fAdhocMailManager.getContextForAdHocNotification( transientVars, null );
				// Put the flag that this is a template set preview
				JEMHVelocityContextUtils jemhUtils = (JEMHVelocityContextUtils)context.get( "jemhUtils" );
				// The flag is put before render so the template can see it. Its value is null, so
				// only the presence of the key carries meaning.
				jemhUtils.getParams().put( "_JEMH_TEMPLATESET_PREVIEW", null );
				// html is null when render failed, and the bean is still returned with 200.
				String html = render( cachedTemplate.getHtml(), context );
				templateBean.setHtml( html );
				// The subject is fetched by id through the template manager rather than read from
				// the cached entity.
				String subject = fTemplateManager.getTemplateSetSubject( templateId );
				templateBean.setSubject( subject );
				if ( sessionId != null )
				{
					// The save calls run after render because they read params from the same
					// jemhUtils object the template was rendered with. An invalid sessionId only
					// skips storage; the preview is still returned.
					if ( isSingleFolderName( sessionId ) )
					{
						saveAttachedStaticResources( issueKey, sessionId, issueObject, context );
						saveCustomMailHeaderResource( String.valueOf( templateId ), issueKey, sessionId, context );
					} else
					{
						LOG.debug( "Invalid sessionId, adhoc resources not stored: " + sessionId );
					}
				}
				response = Response.ok( templateBean ).build();
			} else
			{
				LOG.debug( "TemplateSet not found:" + templateId );
				response = Response.noContent().build();
			}
		} else
		{
			LOG.debug( "issue with issueKey not found:" + issueKey );
			response = Response.noContent().build();
		}
		return response;
	}

	/**
	 * True only for a name with no forward slash, no backslash and no platform separator that is
	 * also not "." or "..". So "s42" passes, while "../s42" and "a/b" fail. Both callers check for
	 * null first.
	 */
	private static boolean isSingleFolderName( String name )
	{
		return name.indexOf( '/' ) < 0 && name.indexOf( '\\' ) < 0 && name.indexOf( File.separatorChar ) < 0 && !".".equals( name ) && !"..".equals( name );
	}

	/**
	 * Writes the ad hoc header params of a rendered template set to an encrypted file named after
	 * the template set id in the session folder. An existing file is never overwritten, so within
	 * one session the first render of a set fixes its stored headers.
	 */
	private void saveCustomMailHeaderResource( String templateSetId, String issueKey, String sessionId, Map<String, Object> context )
	{
		IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils)context.get( "jemhUtils" );
		/*
		 * Create the folder in the EMH Home directory with the appropriate issue key and sessionID.
		 */
		File adhocUploadDir = fDataService.getJEMHAdHocAutoUploadFolder( issueKey, sessionId );
		if ( !adhocUploadDir.exists() )
		{
			// Should return true if the directory was created and false if not
			adhocUploadDir.mkdirs();
		}
		// For templateSetId "12" the file is 12_header.dat, which is the suffix clearSession
		// preserves.
		String adhocHeaderPath = templateSetId + "_header.dat";
		File oldProperties = new File( adhocUploadDir, adhocHeaderPath );
		if ( !oldProperties.exists() )
		{
			Map<String, List<String>> params = jemhUtils.getParams();
			if ( params != null && !params.isEmpty() )
			{
				LOG.debug( "Ad hoc template set [" + templateSetId + "] generated headers: " );
				Map<String, String> customHeaders = new HashMap<String, String>();
				for ( Map.Entry<String, List<String>> entry : params.entrySet() )
				{
					String aKey = entry.getKey();
					// Only params whose names start with one of these prefixes are stored, each
					// value list joined by toCSV. For example, X-JEMH-ADHOC-Reply is kept and
					// "subject" is dropped.
					if ( aKey.startsWith( "X-JEMH-ADHOC-" ) || aKey.startsWith( "X_JEMH_RAW_PREFIX" )
							|| aKey.startsWith( "additionalTo" )
							|| aKey.startsWith( "additionalCc" ) )
					{
						LOG.debug( "header [" + aKey + "] : " + EMHStringUtils.toCSV( entry.getValue() ) );
						customHeaders.put( aKey, EMHStringUtils.toCSV( entry.getValue() ) );
					}
				}
				// When no param matches, no file is written, so a later render in the same session
				// can still create one.
				if ( !customHeaders.isEmpty() )
				{
					Properties headerProperties = new Properties();
					for ( Map.Entry<String, String> header : customHeaders.entrySet() )
					{
						LOG.debug( "Storing custom Header [" + header.getKey() + "] for TemplateSetID [" + templateSetId + "]" );
						headerProperties.setProperty( header.getKey(), header.getValue() );
					}
					// Create and store the encrypted file
					LOG.debug( "Storing header properties for TemplateSetID [" + templateSetId + "]" );
					try
					{
						SecurityUtils securityUtils = new SecurityUtils( fDataService );
						// The key is derived from issueKey followed by sessionId, so "ABC-1" and
						// "s42" give the input "ABC-1s42". Anything that decrypts this file must
						// derive its key from the same concatenation.
						byte[] encryptionKey = securityUtils.getValidKeyFromSLT( issueKey + sessionId );
						byte[] encryptedProperties = securityUtils.encryptObject( headerProperties, encryptionKey );
						try ( FileOutputStream fileOutputStream = new FileOutputStream( oldProperties ) )
						{
							fileOutputStream.write( encryptedProperties );
						}
					} catch ( IOException ioe )
					{
						LOG.debug(
								"IO Exception thrown whilst accessing the JEMH Home Directory preventing the encryption of custom headers for TemplateSetID [" + templateSetId
										+ "]. These custom headers will not be included in the AdHoc notification",
								ioe );
					} catch ( JEMHEncryptionException jee )
					{
						LOG.debug( "Failed to Encrypt custom headers for TemplateSetID [" + templateSetId + "]. These custom headers will not be included in the AdHoc notification", jee );
					}
				}
			}
		}
	}

	// Stores local copies of the Static Resources requested during Adhoc
	// Notification Generation
	@SuppressWarnings("unchecked")
	private void saveAttachedStaticResources( String issueKey, String sessionId, Issue issueObject, Map<String, Object> context )
	{
		// Check if there's anything to store
		IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils)context.get( "jemhUtils" );
		// additionalAttachments holds static resource ids as strings. When the key is absent
		// nothing is created, not even the session folder.
		List<String> additionalStaticResources = jemhUtils.getParams().get( "additionalAttachments" );
		if ( additionalStaticResources != null )
		{
			// The issue's project scopes every static resource lookup below.
			Project p = issueObject.getProjectObject();
			/*
			 * First create the folder in the EMH Home directory with the appropriate issue key and sessionID.
			 */
			File jemhSubDir = fDataService.getJEMHAdHocAutoUploadFolder( issueKey, sessionId );
			if ( !jemhSubDir.exists() )
			{
				// Should return true if the directory was created and false if
				// not
				jemhSubDir.mkdirs();
			}
			// Next create the folder to hold static resources (they may have
			// the same name as automatically attached files)
			File manualUploadSubdir = new File( jemhSubDir, "adhoc_manual_uploads" );
			// clearSession deletes the files in this subfolder in a pass separate from the session
			// folder's own files.
			if ( !manualUploadSubdir.exists() )
			{
				manualUploadSubdir.mkdirs();
			}
			// Each entry must be numeric. Otherwise Integer.parseInt throws NumberFormatException,
			// which skips the remaining entries and propagates out through generateHtmlTemplate.
			for ( Iterator<String> iterator = additionalStaticResources.iterator(); iterator.hasNext(); )
			{
				// Load the static resource data
				int id = Integer.parseInt( iterator.next() );
				if ( fDataService.isStaticResourceFileExists( p, id ) )
				{
					// The entity and the data are looked up separately; the entity supplies only
					// the file name used below.
					JEMHStaticResourceEntity sre = fAos.getStaticResourceEntity( id );
					byte[] sreData = fDataService.getStaticResourceData( p, id );
					// Null or empty data is treated the same as a missing resource and is only
					// logged.
					if ( sreData != null && sreData.length > 0 )
					{
						try
						{
							// Write the resource to the manual upload folder
							LOG.debug( "Creating local copy of StaticResource #" + id + " for inclusion in Adhoc notification" );
							// The copy is named after the resource's stored filename.
							File uploadFile = new File( manualUploadSubdir, sre.getFilename() );
							// Ensure a file will be available to store data in
							boolean wasCreated = uploadFile.createNewFile();
							// createNewFile returns false when the file already exists. So a
							// second render in the same session keeps the first copy and logs an
							// error instead of overwriting it.
							if ( wasCreated )
							{
								// Copy the data into the new file
								try ( FileOutputStream uploadStream = new FileOutputStream( uploadFile ) )
								{
									IOUtils.write( sreData, uploadStream );
								}
							} else
							{
								LOG.error( "Unable to create file for static resource: " + uploadFile.getAbsolutePath() );
							}
						} catch ( IOException e )
						{
							LOG.error( "IOException, unable to write StaticResource #" + id + " for inclusion in Adhoc notification", e );
						}
					} else
					{
						LOG.debug( "Unable to read Static Resource #" + id + " for inclusion in adhoc notification, it cannot be found in project [" + p.getKey() + "] or global scope" );
					}
				} else
				{
					LOG.debug( "Unable to store Static Resource #" + id + " for inclusion in adhoc notification, it cannot be found in project [" + p.getKey() + "] or global scope" );
				}
			}
		}
	}

	/**
	 * Renders a preview of the given content.
	 * 
	 * @param testIssueKey
	 *            The key to the issue. If blank, then no issue is added to the rendering context.
	 * @param contentToRender
	 *            The Velocity template content
	 */
	@POST
	@Path("/preview")
	@RequiresXsrfCheck
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces("text/html")
	public Response renderPreview( @Context HttpServletRequest hsr, @FormParam("atl_token") String atl_token, @FormParam("testIssueKey") String testIssueKey,
			@FormParam("scratchpadContent") String scratchpadContent, @FormParam("contentCssStyle") int contentCssStyle, @FormParam("contentToRenderMarkup") String contentToRenderMarkup,
			@FormParam("contentToRenderType") String contentToRenderType, @FormParam("contentToRender") String contentToRender, @FormParam("commentToRender") String commentToRender,
			@FormParam("actionerUser") String actionerUser, @FormParam("actionUser") String actionUser )
	{
		Response response;
		if ( !isAuthorized())
		{
			response = Response.noContent().status( Status.UNAUTHORIZED ).build();
		} else
		{
			// Delegates to generatePreview only after the authorization check; unauthorized
			// callers get 401 with no body.
			response = generatePreview( testIssueKey, scratchpadContent, contentCssStyle, contentToRenderMarkup, contentToRenderType, contentToRender, commentToRender, actionerUser, actionUser );
		}
		return response;
	}

	/**
	 * Renders posted content for preview. Velocity runs first (with macros prepended and
	 * scratchpad content appended), then wiki rendering, CSS handling, body extraction and
	 * image-tag rewriting. Nearly every outcome, failures included, is a 200 text/html response; a
	 * missing action user gives 400 and an issue the user cannot browse gives 401.
	 */
	public Response generatePreview( String testIssueKey, String scratchpadContent, int contentCssStyle, String contentToRenderMarkup, String contentToRenderType, String contentToRender,
			String commentToRender, String actionerUser, String actionUser )
	{
		// Get the course-grained JIRA fields needed for velocity render: user
		// (actor, recipient, actioner)
		final ApplicationUser actionUserObj = actionUser != null ? fUserManager.getUserByName( actionUser ) : fAuthContext.getLoggedInUser();
		final ApplicationUser actionerUserObj = actionerUser != null ? fUserManager.getUserByName( actionerUser ) : fAuthContext.getLoggedInUser();
		if ( actionUserObj == null )
		{
			return Response.status( Status.BAD_REQUEST ).build();
		}
		// contentToRender must not be null, since replace is called before the try block. "&amp;"
		// is unescaped the same way as in renderVelocityMarkup.
		contentToRender = contentToRender.replace( "&amp;", "&" );
		// The action user is placed under actionUser, remoteUser and recipientUser alike, and
		// recipientEmail is that user's address.
		Map<String, Object> contextParameters = fContextProvider.getGenericContext( actionUserObj );
		contextParameters.put( "datetimeformatter", ComponentAccessor.getComponent( DateTimeFormatter.class ) );
		contextParameters.put( "actionUser", actionUserObj );
		contextParameters.put( "remoteUser", actionUserObj );
		contextParameters.put( "recipientUser", actionUserObj );
		contextParameters.put( "recipientEmail", actionUserObj.getEmailAddress() );
		contextParameters.put( "actionerUser", actionerUserObj );
		contextParameters.put( "sentDate", new Date() );
		contextParameters.put( "receivedDate", new Date() );
		// Put the flag that this is a template set preview
		JEMHVelocityContextUtils jemhVelocityUtils = (JEMHVelocityContextUtils)contextParameters.get( "jemhUtils" );
		jemhVelocityUtils.getParams().put( "_JEMH_TEMPLATESET_PREVIEW", null );
		// Create the basic renderer
		JiraRendererPlugin wikiRenderer = fRendererManager.getRendererForType( "atlassian-wiki-renderer" );
		IssueRenderContext renderContext = null;
		// Check the issue object
		if ( testIssueKey.length() > 0 )
		{
			Issue issueObject = fIssueManager.getIssueByKeyIgnoreCase( testIssueKey );
			if ( issueObject == null )
			{
				String renderedHtml;
				// An unknown key still answers 200: an AUI warning box for html type, otherwise a
				// plain-text sentence.
				if ( contentToRenderType.equals( HTML ) )
				{
					renderedHtml = "<div class='aui-message warning'><p class='title'><span class='aui-icon icon-warning'></span><strong>Rendering Failure</strong></p><pre>" + "Issue Key " + testIssueKey
							+ " not found</pre></div>";
					return Response.ok( renderedHtml, MediaType.TEXT_HTML ).build();
				} else
				{
					renderedHtml = "Rendering Failure: Issue Key " + testIssueKey + " not found.";
					return Response.ok( renderedHtml, MediaType.TEXT_PLAIN ).build();
				}
			} else
			{
				if ( !isCanBrowse( issueObject ) )
				{
					return Response.status( Status.UNAUTHORIZED ).build();
				}
				TemplateIssue templateIssue = fTemplateIssueFactory.getTemplateIssue( issueObject );
				// Create the Context
				renderContext = new IssueRenderContext( issueObject );
				contextParameters.put( "issue", templateIssue );
				contextParameters.put( "issueRenderContext", renderContext );
				// A supplied comment is exposed twice: as a stub Comment under "comment" and as
				// wiki-rendered HTML under "htmlComment". Both use the trimmed text.
				if ( commentToRender != null )
				{
					contextParameters.put( "comment", stubComment( templateIssue, commentToRender.trim(), actionUserObj, actionerUserObj ) );
					contextParameters.put( "htmlComment", wikiRenderer.render( commentToRender.trim(), renderContext ) );
				}
			}
		}
		// Create a curt but easy to remember email message
		contextParameters.put( "origMailSubject", "This is a preview test subject" );
		contextParameters.put( "origMailBody", "This is a preview test body\nhello world." );
		// Render the Context to XHTML + CSS if valid
		String baseUrl = fJiraApplicationProperties.getString( APKeys.JIRA_BASEURL );
		String renderedHtml = "";
		// The contentToRender is a string of Velocity (or Jira Wiki) content
		try
		{
			// Markup that is null, velocity or velowiki goes through Velocity, and wiki passes the
			// content through untouched. Any other markup value leaves renderedHtml empty, which
			// ends in the No Content message.
			boolean renderMarkupContent = contentToRenderMarkup == null || contentToRenderMarkup.equals( VELOCITY ) || contentToRenderMarkup.equals( VELOWIKI );
			if ( renderMarkupContent )
			{
				String targetContent;
				// Without a scratchpad the merged macros are prepended. With one, only the global
				// macros are prepended and the scratchpad is appended after the content, with
				// spaces between the parts.
				if ( scratchpadContent == null )
				{
					// just render the content as usual
					targetContent = fAos.getMergedMacros() + " " + contentToRender;
				} else
				{
					// add the global macros to the contentToRender
					targetContent = ( fAos.getGlobalMacros() != null ? fAos.getGlobalMacros() + " " : "" ) + contentToRender + " " + scratchpadContent;
				}
				renderedHtml = fVelocityManager.getEncodedBodyForContent( targetContent, baseUrl, contextParameters ).trim();
			} else if ( contentToRenderMarkup.equals( WIKI ) )
			{
				renderedHtml = contentToRender;
			}
			// Wiki markup needs to be wiki-rendered
			if ( contentToRenderMarkup != null && ( contentToRenderMarkup.equals( WIKI ) || contentToRenderMarkup.equals( VELOWIKI ) ) )
			{
				if ( contentToRenderType != null && !contentToRenderType.equals( TEXT ) )
				{
					// In the case of HTML or other types, output the
					// rendered version
					renderedHtml = wikiRenderer.render( renderedHtml, renderContext );
				} else
				{
					// In the case of text/plain, output the text version
					renderedHtml = wikiRenderer.renderAsText( renderedHtml, renderContext );
				}
			}
			// The CSS step runs only for Velocity-based markup with html or null type.
			// contentCssStyle picks the branch: 0 uses Jira's CssInliner, -2 the bundled default
			// CSS, a positive value a theme id, and -1 or any other negative value strips class
			// attributes. Text type instead goes to the later branch, which strips classes without
			// adding CSS; every branch then keeps only the body content.
			if ( renderMarkupContent && ( contentToRenderType == null || contentToRenderType.equals( HTML ) ) )
			{
				// The class pattern removes a class attribute whose value holds only letters,
				// underscores, hyphens and spaces, plus the spaces around it: <p
				// class="aui-message info"> becomes <p>, while class="h1" stays because digits are
				// not matched. The inlining branches also collapse runs of two or more newlines,
				// turning "a\n\n\nb" into "a\nb".
				if ( contentCssStyle == -1 )
				{
					// Remove the class names only... but keep the styles unchanged
					renderedHtml = renderedHtml.replaceAll( " {0,}class=\"[a-zA-Z_\\- ]*\" {0,}", "" );
					// Just exclude the HTML, HEAD and BODY tags
					renderedHtml = getBody( renderedHtml );
					LOG.info( "Custom CSS support is todo" );
				} else if ( contentCssStyle == 0 )
				{
					// Clean up blank lines left by the CssInliner output
					renderedHtml = fCssInliner.applyStyles( renderedHtml.trim() ).trim().replaceAll( "\n{2,}", "\n" );
					// Just exclude the HTML, HEAD and BODY tags
					renderedHtml = getBody( renderedHtml );
					LOG.info( "Custom CSS support is todo" );
				} else if ( contentCssStyle == -2 )
				{
					// Default CSS
					// Turn CSS from Boto into in-line HTML styles
					renderedHtml = applyBotoCss( renderedHtml.trim() ).trim().replaceAll( "\n{2,}", "\n" );
					// Just exclude the HTML, HEAD and BODY tags
					renderedHtml = getBody( renderedHtml );
					LOG.info( "Custom CSS support is todo" );
				} else if ( contentCssStyle > 0 )
				{
					// Custom CSS
					// Turn CSS from Boto into in-line HTML styles
					renderedHtml = applyCustomBotoCss( contentCssStyle, renderedHtml.trim() ).trim().replaceAll( "\n{2,}", "\n" );
					// Just exclude the HTML, HEAD and BODY tags
					renderedHtml = getBody( renderedHtml );
					LOG.info( "Custom CSS support is todo" );
				} else
				{
					// Remove the class names only... but keep the styles
					// unchanged
					renderedHtml = renderedHtml.replaceAll( " {0,}class=\"[a-zA-Z_\\- ]*\" {0,}", "" );
					// Just exclude the HTML, HEAD and BODY tags
					renderedHtml = getBody( renderedHtml );
					LOG.info( "Custom CSS support is todo" );
				}
			} else if ( contentToRenderType != null && contentToRenderType.equals( TEXT ) )
			{
				// Remove the class names only... but keep the styles unchanged
				renderedHtml = renderedHtml.replaceAll( " {0,}class=\"[a-zA-Z_\\- ]*\" {0,}", "" );
				// Just exclude the HTML, HEAD and BODY tags
				renderedHtml = getBody( renderedHtml );
			}
			// Empty output becomes a notice, HTML for html type and plain text otherwise, so the
			// client never receives an empty body.
			if ( renderedHtml.length() == 0 )
			{
				if ( HTML.equals( contentToRenderType ) )
				{
					renderedHtml = "<div class='aui-message info'><p class='title'><span class='aui-icon icon-info'></span><strong>No Content</strong><p>The template evaluated to empty...</p></div>";
				} else
				{
					renderedHtml = "No Content or the template evaluated to empty.";
				}
			} else
			{
				// Error output that begins with the stock sentence is cut where
				// "getEncodedBodyForContent" first appears, and " ..." is appended. Only non-error
				// output has its cid image references rewritten.
				if ( renderedHtml.startsWith( "An error occurred whilst rendering this message." ) && renderedHtml.contains( "getEncodedBodyForContent" ) )
				{
					// Scrub the stack trace from the presented text
					renderedHtml = renderedHtml.substring( 0, renderedHtml.indexOf( "getEncodedBodyForContent" ) ) + " ...";
				} else
				{
					// look for a jira generated image
					renderedHtml = fixImageTags( baseUrl, renderedHtml );
				}
			}
		} catch ( Exception e )
		{
			// Any exception inside the try ends here. Html or null type gets a warning box with
			// the exception snippet followed by whatever had been rendered so far; other types get
			// a plain-text error sentence.
			if ( contentToRenderType == null || contentToRenderType.equals( HTML ) )
			{
				renderedHtml = "<div class='aui-message warning'><p class='title'><span class='aui-icon icon-warning'></span><strong>Rendering Failure</strong></p><pre>"
						+ EMHStringUtils.getExceptionSnippet( e ) + "</pre></div>\n\n Rendered Template content: \n\n" + renderedHtml;
			} else
			{
				renderedHtml = "An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug.\n\n" + "Details:\n" + "-------\n"
						+ EMHStringUtils.getExceptionSnippet( e );
			}
		}
		// The media type is text/html whatever contentToRenderType was, and the final trim drops
		// surrounding whitespace.
		return Response.ok( renderedHtml.trim(), MediaType.TEXT_HTML ).build();
	}

	/**
	 * Replaces "jira-generated-image" image references with the URLs of the matching icons, for example:
	 * <img src="cid:jira-generated-image-static-minor-19174^_138541748"> <img src="cid:jira-generated-image-static-minor-priority^_-20290815"> Issue Type Icons
	 * <img src="cid:jira-generated-image-static-technical-task-species"> <img src="cid:jira-generated-image-static-defect-species"> <img src="cid:jira-generated-image-static-bug-icon">
	 * 
	 * Comment Icon <img src="cid:jira-generated-image-static-comment-icon^_-979315073">
	 * 
	 * Restrictions icon <img src="cid:jira-generated-image-static-restrictions-0^m690cn">
	 * 
	 * Footer <img src="cid:jira-generated-image-static-footer-desktop-logo-4^m690cn">
	 */
	public static String fixImageTags( String baseUrl, String renderedHtml )
	{
		// Returns the input unchanged apart from trimming unless it contains
		// "cid:jira-generated-image". Each issue type name and then each priority name is
		// lowercased and spliced into a pattern matching cid:jira-generated-image-static-<name>-
		// plus a run of a-z, 0-9, |, ^, _ and -, and each match becomes that constant's icon URL.
		// The comment, restrictions and footer references map to fixed files under
		// baseUrl/images/mail/.
		String updated = renderedHtml;
		ConstantsManager cm = ComponentAccessor.getConstantsManager();
		if ( renderedHtml != null && renderedHtml.indexOf( "cid:jira-generated-image" ) != -1 )
		{
			try
			{
				// Issue Type Icons (if present)
				Collection<IssueType> allIssueTypes = cm.getAllIssueTypeObjects();
				for ( Iterator<IssueType> iterator = allIssueTypes.iterator(); iterator.hasNext(); )
				{
					IssueType issueType = iterator.next();
					String name = issueType.getName().toLowerCase();
					String url = issueType.getCompleteIconUrl();
					// Pattern.quote only wraps the text in \Q...\E. replaceAll still treats that
					// text as input, and fixQuote strips the wrapper afterwards. The type names
					// themselves are not quoted, so a name holding a regex metacharacter such as
					// "(" can raise the PatternSyntaxException caught below.
					updated = fixQuote( Pattern.quote( updated ).replaceAll( "cid\\:jira\\-generated\\-image\\-static\\-" + name + "\\-[a-z0-9|^_-]*", url ) );
				}
				// Priorities Icons (if present)
				Collection<Priority> allPriorities = cm.getPriorities();
				for ( Iterator<Priority> iterator = allPriorities.iterator(); iterator.hasNext(); )
				{
					Priority aPriority = iterator.next();
					String name = aPriority.getName().toLowerCase();
					String url = aPriority.getCompleteIconUrl();
					// Priority "Minor" yields the pattern for ...static-minor-, which matches
					// cid:jira-generated-image-static-minor-19174^_138541748 in full because
					// digits, ^ and _ are all in the suffix class. Issue types run first, so a
					// name shared by an issue type and a priority takes the issue type's URL. A
					// reference that has been replaced no longer contains "cid:", so later passes
					// leave it alone.
					updated = fixQuote( Pattern.quote( updated ).replaceAll( "cid\\:jira\\-generated\\-image\\-static\\-" + name + "\\-[a-z0-9|^_-]*", url ) );
				}
				// Comment-icon (if present)
				updated = fixQuote( Pattern.quote( updated ).replaceAll( "cid\\:jira\\-generated\\-image\\-static\\-comment\\-icon[a-z0-9|^_-]*", baseUrl + "/images/mail/comment-icon.png" ) );
				// Restrictions (if present)
				updated = fixQuote( Pattern.quote( updated ).replaceAll( "cid\\:jira\\-generated\\-image\\-static\\-restrictions\\-[a-z0-9|^_-]*", baseUrl + "/images/mail/restrictions.png" ) );
				// Footer (if present)
				updated = fixQuote( Pattern.quote( updated ).replaceAll( "cid\\:jira\\-generated\\-image\\-static\\-footer\\-desktop\\-logo\\-[a-z0-9|^_-]*", baseUrl + "/images/mail/footer-desktop-logo.png" ) );
			} catch ( PatternSyntaxException pse )
			{
				// Replacements made before the failure stay in updated, so partially rewritten
				// text is returned.
				LOG.error( "Failed to fix Image Tags correctly, possibly a bug, (" + pse.getLocalizedMessage() + ") please report, along with  \n--- template text ---\n" + renderedHtml
						+ "\n--- template end ---\n", pse );
			}
		}
		if ( updated != null )
		{
			updated = updated.trim();
		}
		return updated;
	}

	/**
	 * This removes the \Q...\E quotation added by Pattern.quote.
	 */
	private static String fixQuote( String quoted )
	{
		String ret = quoted;
		if ( quoted != null )
		{
			// The wrapper is stripped only when both markers are present, and the rest is then
			// trimmed; "\Qabc \E" becomes "abc".
			if ( quoted.startsWith( "\\Q" ) && quoted.endsWith( "\\E" ) )
			{
				ret = quoted.substring( 2, quoted.length() - 2 ).trim();
			}
		}
		return ret;
	}

	private String getBody( String renderedHtml )
	{
		// Positions are found on a lowercased copy but the substring comes from the original, so
		// tag case is ignored and content case is kept.
		String lc = renderedHtml.toLowerCase();
		int bodyStart = lc.indexOf( "<body>" );
		if ( bodyStart == -1 )
		{
			// Without a bare <body>, the first '>' after "<body " ends the tag, so "<html><body
			// class=x>Hi</body></html>" yields "Hi". Without </body> the input is returned
			// unchanged.
			int bodyTagStart = lc.indexOf( "<body " );
			bodyStart = lc.indexOf( '>', bodyTagStart ) + 1;
		} else
		{
			bodyStart += "<body>".length();
		}
		int bodyEnd = lc.indexOf( "</body>" );
		if ( bodyStart < 0 || bodyEnd == -1 )
		{
			return renderedHtml;
		}
		return renderedHtml.substring( bodyStart, bodyEnd );
	}

	/**
	 * Creates a stub Comment carrying the given text, used for preview rendering.
	 */
	private Comment stubComment( final Issue issue, final String commentText, final ApplicationUser actionUserObj, final ApplicationUser updateUserObj )
	{
		// Every getter answers from the captured arguments. The author getters use the action user
		// and the update-author getters use the actioner user; the id is 1, the group and role
		// levels are null, and created and updated return a new Date on each call.
		Comment comment = new Comment()
		{
			public String getAuthor()
			{
				return actionUserObj.getName();
			}

			@Override
			public ApplicationUser getAuthorApplicationUser()
			{
				return actionUserObj;
			}

			public String getAuthorFullName()
			{
				return actionUserObj.getDisplayName();
			}

			public String getAuthorKey()
			{
				return actionUserObj.getKey();
			}

			public ApplicationUser getAuthorUser()
			{
				return actionUserObj;
			}

			@Override
			public String getBody()
			{
				return commentText;
			}

			public Date getCreated()
			{
				return new Date();
			}

			@Override
			public String getGroupLevel()
			{
				return null;
			}

			@Override
			public Long getId()
			{
				return Long.valueOf( 1 );
			}

			@Override
			public Issue getIssue()
			{
				return issue;
			}

			@Override
			public ProjectRole getRoleLevel()
			{
				return null;
			}

			@Override
			public Long getRoleLevelId()
			{
				return null;
			}

			public String getUpdateAuthor()
			{
				return updateUserObj.getName();
			}

			@Override
			public ApplicationUser getUpdateAuthorApplicationUser()
			{
				return updateUserObj;
			}

			public String getUpdateAuthorFullName()
			{
				return updateUserObj.getDisplayName();
			}

			public ApplicationUser getUpdateAuthorUser()
			{
				return updateUserObj;
			}

			public Date getUpdated()
			{
				return new Date();
			}
		};
		return comment;
	}

	@GET
	@Path("/download/{templateSetId}")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadTemplateSet( @QueryParam("atl_token") String atl_token, @PathParam("templateSetId") Integer templateSetId )
	{
		Response response;
		// Export requires a logged-in user as well as passing isAuthorized.
		if ( isUserLoggedIn() && isAuthorized())
		{
			response = generateTemplateSet( templateSetId );
		} else
		{
			response = Response.noContent().status( Status.UNAUTHORIZED ).build();
		}
		return response;
	}

	/**
	 * Copies a stored template set's fields into a TemplateSetBean for JSON export. Any exception
	 * thrown while building the bean becomes a 200 SubmissionStatus carrying the message and an
	 * exception snippet.
	 */
	public Response generateTemplateSet( Integer templateSetId )
	{
		Response response = null;
		try
		{
			JEMHTemplateSetEntity tse = fTemplateManager.getTemplateSetById( templateSetId );
			TemplateSetBean aBean = new TemplateSetBean();
			aBean.setId( tse.getID() );
			aBean.setName( tse.getName() );
			aBean.setProject( tse.getProject() );
			aBean.setIssueEvent( tse.getIssueEvent() );
			aBean.setDescription( tse.getDescription() );
			aBean.setSubject( tse.getSubject() );
			aBean.setText( tse.getText() );
			aBean.setHtml( tse.getHtml() );
			aBean.setCommentHeader( tse.getCommentHeader() );
			aBean.setCreatedByJiraVersion( tse.getCreatedByJiraVersion() );
			aBean.setTransportKey( tse.getTransportKey() );
			// The stored type number indexes TemplateSetType.values(), so 0 gives the name of the
			// first constant; a number outside the enum ends in the catch below.
			aBean.setType( TemplateSetBean.TemplateSetType.values()[ tse.getType() ].name() );
			response = Response.ok( aBean ).build();
		} catch ( Exception e )
		{
			LOG.error( e.getLocalizedMessage(), e );
			SubmissionStatus status = new SubmissionStatus();
			status.setError( e.getLocalizedMessage() );
			status.setDetail( EMHStringUtils.getExceptionSnippet( e ) );
			response = Response.ok( status ).build();
		}
		return response;
	}

	/**
	 * 
	 * @param transportTypeKey
	 *            String token of @see TemplateSetBean.TemplateSetType
	 */
	@GET
	@Path("/list/{transportTypeKey}")
	@RequiresXsrfCheck
	@Produces(MediaType.APPLICATION_JSON)
	public Response listTransportType( @PathParam("transportTypeKey") String transportTypeKey )
	{
		if ( !isAuthorized())
		{
			return Response.noContent().status( Status.UNAUTHORIZED ).build();
		}
		Response response = null;
		if ( transportTypeKey == null )
		{
			throw new IllegalArgumentException( "Need a valid transport type as part of /templateset/list/{transportTypeKey}.  Valid values are: "
					+ EMHStringUtils.toCSV( TemplateSetBean.TemplateSetType.values() ) );
		}
		// transportTypeKey must be an exact TemplateSetType constant name such as "scriptlet".
		// valueOf throws IllegalArgumentException for any other value, and since that happens
		// before the try, it is not turned into a SubmissionStatus.
		TemplateSetBean.TemplateSetType tsType = TemplateSetBean.TemplateSetType.valueOf( transportTypeKey );
		try
		{
			JEMHTemplateSetEntity[] tsTypes = fTemplateManager.getTemplateSets( tsType );
			List<TransportTemplateSet> data = new ArrayList<TransportTemplateSet>();
			// Each entity is reduced to its id and name.
			for ( int i = 0; i < tsTypes.length; i++ )
			{
				data.add( new TransportTemplateSet( tsTypes[ i ].getID(), tsTypes[ i ].getName() ) );
			}
			response = Response.ok( data ).build();
		} catch ( Exception e )
		{
			LOG.error( e.getLocalizedMessage(), e );
			SubmissionStatus status = new SubmissionStatus();
			status.setError( e.getLocalizedMessage() );
			status.setDetail( EMHStringUtils.getExceptionSnippet( e ) );
			response = Response.ok( status ).build();
		}
		return response;
	}

	/**
	 * Inlines the bundled default CSS into the HTML using Boto.
	 * 
	 * @throws IOException
	 *             if the default CSS file cannot be read
	 */
	private String applyBotoCss( String renderedHtml ) throws IOException
	{
		// The CSS is read from the plugin classpath as UTF-8 on every call. A missing resource
		// raises IOException, which generatePreview's catch turns into a rendering failure
		// message.
		String jsdCssFilename = "templates/com/rentavan/jira/jemh/email/theme/css/defaultjsd.css";
		try ( InputStream is = getClass().getClassLoader().getResourceAsStream( jsdCssFilename ) )
		{
			if ( is == null )
			{
				throw new IOException( "Could not find default JSM template CSS file: " + jsdCssFilename );
			}
			String styles = IOUtils.toString( is, StandardCharsets.UTF_8 );
			// Botocss.inject applies the stylesheet's rules as inline style attributes on the
			// matching elements.
			return Botocss.inject( renderedHtml, styles );
		}
	}

	/**
	 * Inlines the CSS of the theme with the given id into the HTML using Boto.
	 */
	private String applyCustomBotoCss( int customCssId, String renderedHtml )
	{
		// contentCssStyle is used directly as the theme id; any exception from the lookup or the
		// injection reaches generatePreview's catch.
		JEMHThemeEntity entity = fAos.getThemeById( customCssId );
		String styles = entity.getThemeCss();
		return Botocss.inject( renderedHtml, styles );
	}
}
