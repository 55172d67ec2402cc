/*
 * Exposes three REST endpoints under /fieldproc/regexp that let an authorized user try regexp
 * field processor scripts against sample emails. Each endpoint turns raw test email bytes into a
 * JavaMail message with getMessage, builds a profile-based runtime config over the injected
 * services, and then pulls out the body and subject with EMHMailAndUserUtils. The preview endpoint
 * renders a Velocity template against the subject or body and returns plain text. The eval
 * endpoint runs a supplied script in a named engine and returns timings, console output and the
 * match as JSON, and the generate endpoint returns a stored test case as subject plus body text.
 * Failures become message strings in a 200 response, except an unauthorized preview, which gets
 * 401.
 */
package com.rentavan.jira.emh.rest.ui.regexp;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.extension.fieldproc.regexp.RegexpScriptResult;
import com.rentavan.jira.emh.api.pm.ScriptRuleResult;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.RegexpFieldProcessorRenderHelper;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.AuditEventStub;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ScriptExecutionResultBean;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

// CSOFF: ClassFanOutComplexity|JavaNCSS|ClassDataAbstractionCoupling
@Path("/fieldproc/regexp")
public class RegexpFieldProcResource extends AbstractJEMHResource
{

    /**
     * Used only at debug level, to trace which route is taken and why a test email could not be
     * parsed.
     */
    private final static Logger LOG = Logger.getLogger(RegexpFieldProcResource.class);

    /**
     * These services are set once in the constructor and shared by every request; most are handed
     * on unchanged to each DefaultProfileBasedConfigImpl built per request.
     */
    private final IJEMHActiveObjectService fAos;
    private final IJEMHScriptEngineManager fScriptEngineManager;
    private final IJEMHVelocityManager fVelocityManager;
    private final JiraAuthenticationContext fAuthContext;
    private final JEMHDataService fJemhDataService;
    private final IJEMHGenericContextProvider fGenericContextProvider;
    private final JEMHModuleFactory fJemhModuleFactory;
    private final APIAccessor fApiAccessor;
    private final IJEMHCacheManager fCacheManager;
    private final IJEMHAuditTrailManager fAuditTrailManager;
    private final IJEMHAttachmentFixer fAttachmentFixer;
    private final MessageMgrUtils fMessageMgrUtils;
    private final IJEMHDomainRuleResolver fDomainRuleResolver;
    
    public RegexpFieldProcResource(final IJEMHActiveObjectService aos, final JEMHDataService data, final IJEMHAttachmentFixer attachmentFixer,
    		final MessageMgrUtils messageMgrUtils,
    		final IJEMHGenericContextProvider genericContextProvider, 
    		final JEMHModuleFactory moduleFactory, final IJEMHCacheManager cacheManager,
    		final APIAccessor apiAccessor,
    		final @ComponentImport PluginLicenseManager plm,
    		final IJEMHAuditTrailManager auditTrailManager,
                final JemhStaticAccessor jemhStaticAccessor,
                final IJEMHScriptEngineManager scriptEngineManager,
                final JiraStaticAccessor jsa,
                final IJEMHDomainRuleResolver domainRuleResolver)
    {
        // The superclass gets the same velocity manager and authentication context that are stored
        // in fields below, so both layers work with one instance of each.
        super(aos, data, jsa.getJiraDataAccessor(), ComponentAccessor.getJiraAuthenticationContext(), ComponentAccessor.getGlobalPermissionManager(),
                ComponentAccessor.getPermissionManager(), plm, jemhStaticAccessor.getVelocityManager());
        this.fAos = aos;
        this.fJemhDataService = data;
        this.fVelocityManager = jemhStaticAccessor.getVelocityManager();
        // Taken from ComponentAccessor rather than injected; it is used only to read the logged-in
        // user, who is passed to the script renderer as context.
        this.fAuthContext = ComponentAccessor.getJiraAuthenticationContext();
        this.fMessageMgrUtils = messageMgrUtils;
        this.fGenericContextProvider = genericContextProvider;
        this.fJemhModuleFactory = moduleFactory;
        this.fCacheManager = cacheManager;
        this.fApiAccessor = apiAccessor;
        this.fAuditTrailManager = auditTrailManager;
        this.fAttachmentFixer = attachmentFixer;
        this.fScriptEngineManager = scriptEngineManager;
        this.fDomainRuleResolver = domainRuleResolver;
    }
    
    /**
     * Renders the template sent as contentToRender against a sample email; the stored regexp entry
     * supplies only that email, not the template. The profile is looked up in the cache, the
     * entry's test case is parsed, and subjectSearch picks whether the subject or the body is fed
     * to the renderer. Every outcome except an unauthorized caller ends as trimmed plain text with
     * status 200.
     */
    @POST
    @Path("/preview")
    @RequiresXsrfCheck
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_PLAIN)
    public Response renderPreview(
        @Context final HttpServletRequest hsr,
        @FormParam("atl_token") final String atl_token,
        @FormParam("profileId") final int profileId,
        @FormParam("regexpEntryId") final int regexpEntryId,
        @FormParam("contentToRender") final String contentToRender,
        @FormParam("subjectSearch") final boolean subjectSearch)        
    {
        // isAuthorized comes from the superclass; a failing caller gets 401 with an empty body
        // before any lookup is done.
        if (!isAuthorized())
        {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        // Each branch below assigns a message here, so the response always carries either rendered
        // output or an explanation.
        String renderedText = null;
        // fetch profile
        final ProfileBean profileBean = fCacheManager.getProfile(profileId);
        if (profileBean != null)
        {
            // fetch regexp item
            final JEMHRegexpConfigurationEntity regexpItem = fAos.getRegexpFPConfigEntity(regexpEntryId);
            if (regexpItem != null)
            {
                // A renderer is built per request from the shared script engine, context provider
                // and velocity services.
                final RegexpFieldProcessorRenderHelper regexpScriptRenderer = 
                    new RegexpFieldProcessorRenderHelper(fScriptEngineManager, fGenericContextProvider, fVelocityManager);
                final ApplicationUser contextUser = fAuthContext.getLoggedInUser();
                // These stay null if the test email cannot be parsed; the subject or body check
                // further down then reports that no content could be recovered.
                Message message = null;
                String emailBody = null;
                String emailSubject = null;
                try
                {
                    // The stored test case text is encoded as UTF-8 bytes for parsing; getMessage
                    // returns null rather than throwing when parsing fails.
                    message = getMessage(regexpItem.getTestCaseEmail().getBytes(StandardCharsets.UTF_8));
                    if(message != null)
                    {
                        final IJEMHInboundReport report = new InboundMailProcessingReport();
                        // The config is bound to the selected profile, so body extraction follows
                        // that profile's settings; the report collects processing output that this
                        // endpoint never returns.
                        final IJEMHRuntimeConfig runtimeConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fJemhDataService, 
                            fGenericContextProvider, 
                            fJemhModuleFactory, fCacheManager, getJEMHSupport(), fAos, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fVelocityManager, fDomainRuleResolver);
                        // The subject is read below from the config's message metadata, and that
                        // read happens only after initWith has been given the message.
                        runtimeConfig.initWith(message,	new AuditEventStub());
                        final EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(runtimeConfig);
                        emailBody = mailUtils.getBody(message, null);
                        emailSubject = runtimeConfig.getMessageMetaData().getSubject();
                    }
                }
                catch (Exception e)
                {
                    // Any failure while building the config or extracting content is only logged,
                    // so message can be non-null while the subject or body stays null.
                    LOG.debug("Testcase content is not valid to parse as an email. some fields will not be available ($message, $subject)", e);
                }
                // subjectSearch decides which text is passed as the third renderer argument: true
                // uses the subject, false uses the body.
                if (subjectSearch)
                {
                    // subject regexp route
                    LOG.debug("looking for script driven compound key in subject");
                    // A null or empty subject skips rendering and yields the explanatory message
                    // in the else branch.
                    if (emailSubject != null && emailSubject.length() > 0)
                    {
                        try
                        {
                            renderedText = regexpScriptRenderer.renderRegexpVelocityScript(
                                contentToRender, message,
                                emailSubject, contextUser);
                            // An empty render result is replaced with text, so the caller never
                            // sees a blank preview.
                            if (renderedText.isEmpty())
                            {
                                renderedText = "No Content or the template evaluated to empty.";
                            }
                            else if (renderedText.startsWith("An error occurred whilst rendering this message.") 
                                && renderedText.contains("getEncodedBodyForContent"))
                            {
                                // replace &lt; and &gt;
                                renderedText = renderedText.replace("&lt;", "<").replace("&gt;", ">");
                                // When the renderer's error text mentions
                                // getEncodedBodyForContent, the HTML entities &lt;, &gt; and
                                // &quot; are turned back into plain characters before the text is
                                // cut.
                                renderedText = renderedText.replace("&quot;", "\"");
                                // The text is cut just before the first getEncodedBodyForContent
                                // and " ..." is appended; for example "An error occurred whilst
                                // rendering this message. a &lt;b&gt; getEncodedBodyForContent(x)"
                                // becomes "An error occurred whilst rendering this message. a <b>
                                // ...".
                                renderedText = renderedText.substring(0, 
                                    renderedText.indexOf("getEncodedBodyForContent")) + " ...";
                            }
                        }
                        catch (VelocityException e)
                        {
                            // A VelocityException becomes a readable message holding a snippet of
                            // the exception, followed by the current renderedText framed between
                            // --- separators.
                            renderedText = "Rendering Failure processing SUBJECT :\n\n" 
                                + EMHStringUtils.getExceptionSnippet(e) + "\n\n---\n" + renderedText + "\n---\n";
                        }
                    }
                    else
                    {
                        // Reached when parsing failed or the email had no subject.
                        renderedText = "There is no parseable self-test email SUBJECT from which a body could be recovered";
                    }
                }
                else
                {
                    // body driven regexp route
                    LOG.debug("looking for script driven compound key in body");
                    // The body route mirrors the subject route step for step and differs only in
                    // the text rendered and the wording of its messages.
                    if (emailBody != null && emailBody.length() > 0)
                    {
                        try
                        {
                            // The same template and message are used here, but the extracted body
                            // is passed where the subject route passes the subject.
                            renderedText = regexpScriptRenderer.renderRegexpVelocityScript(
                                contentToRender, message,
                                emailBody, contextUser);
                            if (renderedText.isEmpty())
                            {
                                renderedText = "No Content or the template evaluated to empty.";
                            }
                            else if (renderedText.startsWith("An error occurred whilst rendering this message.") 
                                && renderedText.contains("getEncodedBodyForContent"))
                            {
                                // replace &lt; and &gt;
                                renderedText = renderedText.replace("&lt;", "<").replace("&gt;", ">");
                                renderedText = renderedText.replace("&quot;", "\"");
                                // Same cut as in the subject route: the text keeps everything
                                // before getEncodedBodyForContent, with " ..." added.
                                renderedText = renderedText.substring(0, 
                                    renderedText.indexOf("getEncodedBodyForContent")) + " ...";
                            }
                        }
                        catch (VelocityException e)
                        {
                            // Body-route failures are labelled BODY so the user can tell which
                            // input the template was run against.
                            renderedText = "Rendering Failure processing BODY :\n\n" 
                                + EMHStringUtils.getExceptionSnippet(e) + "\n\n---\n" + renderedText + "\n---\n";
                        }
                    }
                    else
                    {
                        // Reached when parsing failed or the body came back null or empty.
                        renderedText = "There is no parseable self-test email BODY from which a body could be recovered";
                    }
                }
            }
            else
            {
                // The requested entry id is echoed so the caller can see which lookup failed.
                renderedText = "RegexpItem not found: #" + regexpEntryId;
            }
        }
        else
        {
            // When the profile is missing from the cache, only its id is echoed back.
            renderedText = "Profile ID: #" + profileId;
        }
        // Leading and trailing whitespace from the template output or the messages is trimmed
        // before the text is returned.
        return Response.ok(renderedText.trim(), MediaType.TEXT_PLAIN_TYPE).build();
    }

    /**
     * Parses raw bytes as a MIME message and returns null for null input or any parse failure,
     * which is logged at debug level. The thread's context class loader is switched to the
     * JavaMail loader while the Session and message are built, and the finally block restores the
     * caller's loader on every path.
     */
    protected Message getMessage(byte[] data) throws MessagingException 
    {
    	Message message = null;
    	if(data != null)
    	{
    		final ClassLoader tcl = Thread.currentThread().getContextClassLoader();
    		try (InputStream is = new ByteArrayInputStream(data))
    		{
    			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
    			// A fresh Session with empty properties and no authenticator is enough here,
    			// because it is only used to parse the message and never to connect.
    			final Session mailConnection = Session.getInstance(new Properties(), null);
    			// The MimeMessage constructor reads the stream during construction, so closing it
    			// when the try-with-resources block ends is safe.
    			message = new MimeMessage(mailConnection, is);
    		} 
    		catch (MessagingException e)
    		{
    			LOG.debug("Couldn't build Message: " + e.getLocalizedMessage(), e);
    		}
    		catch (Exception e)
    		{
    			LOG.debug("Couldn't build Message (non-message realted exception): " + e.getLocalizedMessage(), e);
    		}
		    finally
		    {
		    	Thread.currentThread().setContextClassLoader(tcl);
		    }
    	}
    	return message;
    }

    
    /**
     * Shares the Java name renderPreview with the preview endpoint but is reached at /eval and
     * takes different form parameters. It runs the supplied script in the named engine and
     * language against the subject or body of the posted test case, and returns a ScriptRuleResult
     * as JSON. Errors are reported through setException, never through the HTTP status.
     */
    @POST
    @Path("/eval")
    @RequiresXsrfCheck
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response renderPreview(
        @Context final HttpServletRequest hsr,
        @FormParam("atl_token") final String atl_token,
        @FormParam("profileId") final int profileId,
        @FormParam("testCase") final String testCase,
        @FormParam("subjectSearch") final boolean subjectSearch,
        @FormParam("scriptLanguage") final String scriptLanguage,
        @FormParam("scriptEngine") final String scriptEngine,
        @FormParam("scriptContent") final String script
        )
    {
        // Ends up holding either timings, console output and the match, or an exception text, and
        // is returned in every case.
        ScriptRuleResult result = new ScriptRuleResult();
        if (isAuthorized()) 
        {
            // Taken before parsing, so the reported duration covers the email parsing as well as
            // the script run.
            final long startMillis = System.currentTimeMillis();
            final ApplicationUser contextUser = fAuthContext.getLoggedInUser();
            
            final ProfileBean profileBean = fCacheManager.getProfile(profileId);
            if (profileBean != null) {
                // Captured before getMessage runs, which swaps and restores the loader on its own;
                // this copy is restored in the finally block after the script runs.
                final ClassLoader tcl = Thread.currentThread().getContextClassLoader();
                Message message = null;
                String emailBody = null;
                String emailSubject = null;
                // An empty test case skips parsing and execution and only sets an exception text.
                if (!testCase.isEmpty()) {
                    try 
                    {
                        message = getMessage(testCase.getBytes(StandardCharsets.UTF_8));
                        if (message != null) 
                        {
                            final IJEMHInboundReport report = new InboundMailProcessingReport();
                            final IJEMHRuntimeConfig runtimeConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager,
                                fApiAccessor, fJemhDataService, fGenericContextProvider, 
                                fJemhModuleFactory, fCacheManager, getJEMHSupport(), fAos, 
                                fAttachmentFixer, fMessageMgrUtils, report, profileBean, fVelocityManager, fDomainRuleResolver);
                            runtimeConfig.initWith(message, new AuditEventStub());
                            final EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(runtimeConfig);
                            emailBody = mailUtils.getBody(message, null);
                            emailSubject = runtimeConfig.getMessageMetaData().getSubject();
                        }
                    } catch (Exception e)
                    {
                        // A parse failure is only logged, so the script still runs, with a null
                        // message and a null subject or body.
                        LOG.debug("Testcase content is not valid to parse as an email. some fields will not be available ($message, $subject)", e);
                    }

                    // reset tcl as mail building requires one
                    try {
                        // The JavaMail class loader stays in place for the whole script run, so
                        // the script and renderer resolve classes through it until the finally
                        // block.
                        Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
                        // The script writes its match into this holder, which is read after
                        // execution to fill the response map.
                        final RegexpScriptResult scriptResult = new RegexpScriptResult();
                        final RegexpFieldProcessorRenderHelper regexpScriptRenderer = 
                        new RegexpFieldProcessorRenderHelper(fScriptEngineManager, fGenericContextProvider,
                            fVelocityManager);
                        ScriptExecutionResultBean resultBean;
                        if (subjectSearch) 
                        {
                            // subject regexp route
                            LOG.debug("Looking for script driven value in subject");
                            // The engine and language names come directly from the form, and the
                            // subject is the text handed to the script.
                            resultBean = regexpScriptRenderer.executeRegexpScript(script, message,
                                emailSubject, contextUser, scriptEngine, scriptLanguage, scriptResult);
                        } else 
                        {
                            // body driven regexp route
                            LOG.debug("Looking for script driven value in body");
                            resultBean = regexpScriptRenderer.executeRegexpScript(script, message,
                                emailBody, contextUser, scriptEngine, scriptLanguage, scriptResult);
                        }

                        // add metrics, output etc.
                        result.setScriptEngineEvalTime(resultBean.getScriptEngineEvalTime());
                        final String consoleOutput = resultBean.getOutput();
                        result.setScriptEngineInitTime(resultBean.getScriptEngineInitTime());
                        result.setScriptCompileTime(resultBean.getScriptCompileTime());
                        result.setScriptEngineEvalTime(resultBean.getScriptEngineEvalTime());
                        // The elapsed time is narrowed to int milliseconds; for example, a start
                        // at 1000 and a current time of 1250 give a duration of 250.
                        result.setDuration((int)(System.currentTimeMillis() - startMillis));
                        // The console log is set only when the script produced output, so empty
                        // output leaves the field unset.
                        if (consoleOutput != null && !consoleOutput.isEmpty()) 
                        {
                            result.setConsoleLog(consoleOutput);
                        }
                        // add a map with the valueMatch output from the script
                        final Map<String, Object> map = new HashMap<>();
                        // A null match is stored as the string "null", so the JSON map always
                        // holds a valueMatch entry.
                        map.put("valueMatch", scriptResult.getMatch() != null ? scriptResult.getMatch() : "null");
                        result.setMap(map);
                    } catch (Exception e) 
                    {
                        // Any failure during the run, including engine lookup, is reduced to an
                        // exception snippet so the response can still be serialised normally.
                        final String exceptionMsg = "Script Execution failure: " + EMHStringUtils.getExceptionSnippet(e);
                        result.setException(exceptionMsg);
                    } finally {
                        // Puts back the loader captured before parsing, whether the script
                        // succeeded or threw.
                        Thread.currentThread().setContextClassLoader(tcl);
                    }
                } else {
                    // empty testcase ...
                    result.setException("Testcase could not be used to evaluate script");
                }
            } else {
                // error
                result.setException("Provided profile #[" + profileId + "] could not be found");
            }
        } else {
            // error
            result.setException("You are not authorized for this service");
        }
        // Always 200; clients must check the exception field to tell failure from success.
        return Response.ok(result).build();
    }

    /**
     * Loads a stored test case and shows its parsed content as "Subject: <subject>", a blank line,
     * then the body. The profile comes from the test case entity itself, not from the request. A
     * missing profile, empty content or an unparseable message leaves the builder empty, so an
     * empty string is returned.
     */
    @GET
    @Path("/generate")
    @RequiresXsrfCheck
    @Produces(MediaType.TEXT_PLAIN)
    public Response generate(@QueryParam("testCaseId") final int testCaseId,
                             @QueryParam("atl_token") final String atl_token) {
        String ret = null;
        if (isAuthorized()) {
            final StringBuilder sb = new StringBuilder();
            final JEMHTestCaseEmailEntity e = fAos.getTestCaseEmailById(testCaseId);
            if (e != null) 
            {
                final int id = e.getProfileId();
                final ProfileBean profileBean = fCacheManager.getProfile(id);
                if (profileBean != null) {
                    // write subject and body to the view
                    try 
                    {
                        // Raw email bytes come from the data service rather than from a string
                        // field on the entity, as they do in the preview endpoint.
                        final byte[] data = fJemhDataService.getTestMailContent(e);
                        if (data != null && data.length > 0) 
                        {
                            final Message message = getMessage(data);
                            if(message != null) 
                            {
                                final IJEMHInboundReport report = new InboundMailProcessingReport();
                                final IJEMHRuntimeConfig runtimeConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager, 
                                    fApiAccessor, fJemhDataService, fGenericContextProvider, 
                                    fJemhModuleFactory, fCacheManager, getJEMHSupport(), fAos, 
                                    fAttachmentFixer, fMessageMgrUtils, report, profileBean, fVelocityManager, fDomainRuleResolver);
                                // Only the body is taken from this config; the subject comes
                                // straight from the message.
                                runtimeConfig.initWith(message, new AuditEventStub());
                                final EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(runtimeConfig);
                                final String emailBody = mailUtils.getBody(message, null);
                                // The subject is read directly from the message header here,
                                // unlike the other endpoints, which use the config's message
                                // metadata.
                                final String subject = message.getSubject();
                                // For a subject "Hello" and body "Hi there" the builder ends as
                                // "Subject: Hello\n\nHi there".
                                sb.append("Subject: " + subject);
                                sb.append("\n\n");
                                sb.append(emailBody);                                
                            }
                        }
                    } catch (Exception ex) 
                    {
                        LOG.debug("Testcase content is not valid to parse as an email. some fields will not be available ($message, $subject)", ex);
                        // The exception's localized message is returned in place of the content,
                        // so the user sees why loading failed.
                        sb.append("Failed to load Test Case content: " + ex.getLocalizedMessage());                        
                    }
                }
                // Empty when nothing was appended above, for example when the profile is not in
                // the cache.
                ret = sb.toString();
            }
            else 
            {
                // An unknown test case id is echoed back in the response.
                ret = "Test Case #" + testCaseId + " not found";
            }
        }
        else 
        {
            // Unlike the preview endpoint, an unauthorized call here returns 200 with this text.
            ret = "unauthorized";
        }
        // The response has no explicit media type, so the method's text/plain @Produces
        // declaration applies.
        return Response.ok(ret).build();
    }

}
// CSON: ClassFanOutComplexity|JavaNCSS|ClassDataAbstractionCoupling
