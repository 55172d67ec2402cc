/*
 * Serves a REST endpoint that runs a user-supplied script against a stored test mail under a
 * chosen profile and returns the outcome as JSON. After the authorization check, renderPreview
 * loads the profile from the cache and the test case, then parses the mail bytes into a Message.
 * It builds a profile-based runtime config from the constructor-injected services and locates the
 * related issue. It then assembles the script context and runs the script, copying the timings and
 * any output into a ScriptRuleResult. The no-op report built by init() at construction is shared
 * by every request and handed to the engine manager's context additions. Failures become exception
 * text on the result, and every path answers HTTP 200.
 */
package com.rentavan.jira.emh.rest.ui.pmrule;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHReportEntry;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.pm.ScriptRuleResult;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ScriptExecutionResultBean;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Session;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This resource is used for the power user UI part that allows the user to try
 * out their rules on the body of an inbound mail.
 *
 */
@Path("/pmrule")
public class PMRuleResource extends AbstractJEMHResource
{
    
    private final IJEMHActiveObjectService fAos;
    private final JEMHDataService fJemhDataService;
    private final IJEMHScriptEngineManager fScriptEngineManager;
    private final MessageMgrUtils fMessageMgrUtils;
    private final JEMHModuleFactory fJemhModuleFactory;
    private final IJEMHGenericContextProvider fContextProvider;
    private final IJEMHCacheManager fCacheManager;
    private final APIAccessor fApiAccessor;
    private final IJEMHAttachmentFixer fAttachmentFixer;
    private final IJEMHAuditTrailManager fAuditTrailManager;
    private final JemhStaticAccessor fJemhStaticAccessor;
    /**
     * Built once by init() and shared by all requests on this instance; its setters and add
     * methods discard input, and its getters return null, or an empty list for sections.
     */
    private IJEMHInboundReport fNoOpReport;
    private IJEMHDomainRuleResolver fDomainRuleResolver;

    /**
     * The velocity manager for the superclass comes from jemhStaticAccessor and the Jira data
     * accessor from jsa; init() runs last so fNoOpReport exists before any request can reach
     * renderPreview.
     */
    public PMRuleResource(IJEMHActiveObjectService aos, JEMHDataService jemhDataService, IJEMHAttachmentFixer jemhAttachmentFixer,
                             IJEMHScriptEngineManager scriptEngineManager, MessageMgrUtils messageMgrUtils, 
                             JEMHModuleFactory moduleFactory, IJEMHGenericContextProvider contextProvider, IJEMHCacheManager cacheManager,
                             APIAccessor apiAccessor, @ComponentImport PluginLicenseManager plm, IJEMHAuditTrailManager auditTrailManager,
                             JemhStaticAccessor jemhStaticAccessor, JiraStaticAccessor jsa, IJEMHDomainRuleResolver domainRuleResolver)
    {
        super(aos, jemhDataService, jsa.getJiraDataAccessor(), ComponentAccessor.getJiraAuthenticationContext(), 
              ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm, 
              jemhStaticAccessor.getVelocityManager());
        fAos = aos;
        fJemhDataService = jemhDataService;
        fMessageMgrUtils = messageMgrUtils;
        fScriptEngineManager = scriptEngineManager;
        fJemhModuleFactory = moduleFactory;
        fContextProvider = contextProvider;
        fCacheManager = cacheManager;
        fApiAccessor = apiAccessor;
        fJemhStaticAccessor = jemhStaticAccessor;
        fAuditTrailManager = auditTrailManager;
        fAttachmentFixer = jemhAttachmentFixer;
        fDomainRuleResolver = domainRuleResolver;
        init();
    }    
    
    /**
     * Evaluates the given script against the given profile and test case mail,
     * both of which are provided to the script context.
     * 
     * @return a ScriptRuleResult holding the console log, result map and additional
     * result sets when the script produced output, or an exception message on failure.
     * The result includes information about the time used.
     */
    @POST
    @Path("/eval")
    @RequiresXsrfCheck
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response renderPreview(@Context HttpServletRequest hsr, @FormParam("atl_token") String atl_token,
                                  @FormParam("profileId") int profileId, 
                                  @FormParam("testCaseId") String testCaseId, 
                                  @FormParam("scriptLanguage") String scriptLanguage,
                                  @FormParam("scriptEngine") String scriptEngine,
                                  @FormParam("scriptContent") String script)
    {
        // The result is created before the authorization check so the refused path and the
        // authorized path both return the same bean type carrying a duration.
        ScriptRuleResult result = new ScriptRuleResult();
        long startMillis = System.currentTimeMillis();
        if (isAuthorized())
        {
            // The caller's context class loader is captured before the try so the finally block
            // restores it whatever fails inside, including the profile and test case lookups that
            // run before the loader is switched.
            ClassLoader tcl = Thread.currentThread().getContextClassLoader();
            try
            {
                ProfileBean profileBean = fCacheManager.getProfile(profileId);
                // A null or non-numeric testCaseId makes Integer.valueOf throw
                // NumberFormatException, which the catch below turns into an exception message on
                // the result.
                JEMHTestCaseEmailEntity entity = fAos.getTestCaseEmailById(Integer.valueOf(testCaseId));
                // For the rest of the work the context loader is the one that loaded javax.mail
                // Session, so code that consults the context class loader, such as JavaMail
                // lookups, resolves through it; the finally block undoes this.
                Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
                // The test case must belong to the requested profile; when the ids differ nothing
                // runs and the response carries only the duration, with no console log and no
                // exception.
                if (profileBean.getProfileId() == entity.getProfileId())
                {
                    byte[] data = fJemhDataService.getTestMailContent(entity);
                    Message message = fScriptEngineManager.loadMessage(data);
                    IJEMHInboundReport report = new InboundMailProcessingReport();
                    IJEMHRuntimeConfig profileConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager,
                            fApiAccessor, fJemhDataService, fContextProvider,
                            fJemhModuleFactory, fCacheManager, getJEMHSupport(),
                            fAos, fAttachmentFixer, fMessageMgrUtils, report,
                            profileBean, fJemhStaticAccessor.getVelocityManager(),
                            fDomainRuleResolver);
                    // The config is initialised with the parsed message and a fake audit event
                    // entity before it is handed to EMHMailAndUserUtils, the field processor
                    // context and the context provider.
                    profileConfig.initWith(message, new FakeAuditEventEntity());
                    EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(profileConfig);
                    // The final match from issue location becomes the related issue given both to
                    // the field processor context and to the engine manager's context additions.
                    EMHMailAndUserUtils.RelatedIssueMatch issueMatch = mailUtils.locateIssue(message);
                    Issue relatedIssue = issueMatch.getFinalMatch();
                    FieldProcessorContext fpc = new FieldProcessorContext();
                    fpc.setMessage(message);
                    fpc.setConfig(profileConfig);
                    fpc.setReport(report);
                    fpc.setBody(mailUtils.getBody(message));
                    fpc.setRelatedIssue(relatedIssue);
                    Map<String, Object> contextAdditions = fContextProvider.getGenericScriptContext(message, profileConfig, report, fScriptEngineManager, fJemhStaticAccessor);
                    // jemhUtils is read from the generic context before the putAll below, so the
                    // additional result sets come from this instance even if the engine manager's
                    // additions replace the jemhUtils key.
                    IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) contextAdditions.get("jemhUtils");
                    // Engine manager additions overwrite generic entries that share a key; they
                    // receive fNoOpReport rather than this request's report, so anything that call
                    // records on a report is dropped.
                    contextAdditions.putAll(fScriptEngineManager.getContextAdditionsFor(message, null, profileConfig, fNoOpReport, relatedIssue));
                    // result and resultMap are put last, so the script sees these two objects
                    // under these keys whatever earlier entries held, and can write into them.
                    contextAdditions.put("result", result);
                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    contextAdditions.put("resultMap", resultMap);
                    fContextProvider.addNonJemhContextAdditionsFrom(resultMap);
                    // Any exception thrown while the script runs lands in the catch below.
                    ScriptExecutionResultBean resultBean =  fScriptEngineManager.runScript(script, scriptEngine, scriptLanguage, contextAdditions);
                    String consoleOutput = resultBean.getOutput();
                    // Timings are copied whenever runScript returns, even when the script printed
                    // nothing.
                    result.setScriptEngineInitTime(resultBean.getScriptEngineInitTime());
                    result.setScriptCompileTime(resultBean.getScriptCompileTime());
                    result.setScriptEngineEvalTime(resultBean.getScriptEngineEvalTime());
                    // Console log, result map and additional result sets are attached only when
                    // the script printed something; a script that fills resultMap but prints
                    // nothing returns timings only.
                    if (null != consoleOutput && !consoleOutput.isEmpty())
                    {
                        result.setConsoleLog(consoleOutput);
                        result.setMap(resultMap);
                        result.setAdditionalResultSets(jemhUtils.getResultSets());
                    }
                }
            }
            catch (Exception e)
            {
                // The exception is reduced to a snippet and prefixed; the response still goes out
                // as HTTP 200 with the text in the bean.
                String exceptionMsg = "Script Execution failure: " + EMHStringUtils.getExceptionSnippet(e);
                result.setException(exceptionMsg);
            }
            finally
            {
                Thread.currentThread().setContextClassLoader(tcl);
            }                
        }
        else
        {
            result.setException("You are not authorized for this service");
        }
        // Duration spans the whole request, lookups included, and is set on every path; for
        // example, a start of 1000 ms and an end of 1250 ms gives 250, with the long difference
        // cast to int.
        result.setDuration((int)(System.currentTimeMillis() - startMillis));
        return Response.ok(result).build();
    }

    /**
     * Every method of the anonymous report does nothing or returns null, except getSections, which
     * returns an immutable empty list.
     */
    private void init()
    {
        fNoOpReport = new IJEMHInboundReport()
        {
            
            public void setStarted(Date started)
            {
            }

            public void setSections(List<String> sections)
            {
            }

            @Override
            public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome)
            {
            }

            public void setMessages(Map<String, List<IJEMHReportEntry>> messages)
            {
            }

            public Date getStarted()
            {
                return null;
            }

            @Override
            public List<String> getSections()
            {
                return Collections.emptyList();
            }

            @Override
            public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome()
            {
                return null;
            }

            @Override
            public Map<String, List<IJEMHReportEntry>> getMessages()
            {
                return null;
            }

            public void addMessages(String sectionKey,
                    List<String> messageExplanation)
            {
            }

            @Override
            public void addMessage(String key, IJEMHReportEntry reportEntry)
            {
            }

            @Override
            public void addMessage(String key, String message, Exception e)
            {
            }

            @Override
            public void addMessage(String sectionKey, String messagesExplanation)
            {
            }

            @Override
            public void addFormattedMessage(String sectionKey, 
                    String messageExplanation, String messageTitle,
                    EntryFormat contentFormat)
            {
            }

            public void addHtmlMessage(String key, String htmlText)
            {
            }

            public void setIssueKey(String issueDetails)
            {
            }

            @Override
            public String getIssueKey()
            {
                return null;
            }
        };        
    }
    

}
