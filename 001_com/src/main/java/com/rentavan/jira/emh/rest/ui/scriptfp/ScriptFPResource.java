/*
 * Runs a caller-supplied script against a stored test-case email, using one profile's
 * configuration, and returns timings, console output, any processing outcome and the map the
 * script filled. The handler loads the profile from the cache manager and the test case from the
 * active object service. From the parsed message it builds a runtime config and a field processor
 * context, then merges the generic script context with engine-specific additions before the script
 * engine manager runs the script. The script returns data by writing into the map stored under
 * "resultMap", and can set an outcome through the "jemhUtils" context object. The thread context
 * class loader is swapped for the run and always restored.
 */
package com.rentavan.jira.emh.rest.ui.scriptfp;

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

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

import org.apache.log4j.Logger;

/**
 * REST resource mounted under /scriptfp; the constructor only collects the services needed to
 * rebuild a profile's runtime configuration on each request.
 */
@Path("/scriptfp")
public class ScriptFPResource extends AbstractJEMHResource {

    private static final Logger LOG = Logger.getLogger(ScriptFPResource.class);

    /**
     * Report whose setters discard their input and whose getters return null; it is handed only to
     * getContextAdditionsFor, while the generic context and the field processor context get the
     * request's real InboundMailProcessingReport.
     */
    private final IJEMHInboundReport fNoOpReport;
    private final IJEMHActiveObjectService fAos;
    private final JEMHDataService fJemhDataService;
    private final IJEMHScriptEngineManager fScriptEngineManager;
    private final JEMHModuleFactory fJemhModuleFactory;
    private final IJEMHGenericContextProvider fContextProvider;
    private final IJEMHCacheManager fCacheManager;
    private final APIAccessor fApiAccessor;
    private final IJEMHAuditTrailManager fAuditTrailManager;
    private final IJEMHAttachmentFixer fAttachmentFixer;
    private final JemhStaticAccessor fJemhStaticAccessor;
    private final MessageMgrUtils fMessageMgrUtils;
    private final IJEMHDomainRuleResolver fDomainRuleResolver;

    @SuppressWarnings("PMD.ExcessiveParameterList")
    public ScriptFPResource(IJEMHActiveObjectService aos,
            JEMHDataService jemhDataService,
            IJEMHAuditTrailManager auditTrailManager,
            IJEMHAttachmentFixer attachmentFixer,
            IJEMHScriptEngineManager scriptEngineManager,
            MessageMgrUtils messageMgrUtils,
            JEMHModuleFactory moduleFactory,
            IJEMHGenericContextProvider contextProvider,
            IJEMHCacheManager cacheManager,
            APIAccessor apiAccessor,
            @ComponentImport PluginLicenseManager plm,
            JemhStaticAccessor jemhStaticAccessor,
            JiraStaticAccessor jsa,
            IJEMHDomainRuleResolver domainRuleResolver) {

        // The base class receives Jira singletons fetched from ComponentAccessor plus the velocity
        // manager from the static accessor; isAuthorized and getJEMHSupport used below come from
        // that base class.
        super(aos, jemhDataService, jsa.getJiraDataAccessor(),
                ComponentAccessor.getJiraAuthenticationContext(), ComponentAccessor.getGlobalPermissionManager(),
                ComponentAccessor.getPermissionManager(), plm, jemhStaticAccessor.getVelocityManager());
        fAos = aos;
        fJemhDataService = jemhDataService;
        fAuditTrailManager = auditTrailManager;
        fMessageMgrUtils = messageMgrUtils;
        fScriptEngineManager = scriptEngineManager;
        fJemhModuleFactory = moduleFactory;
        fContextProvider = contextProvider;
        fCacheManager = cacheManager;
        fApiAccessor = apiAccessor;
        fAttachmentFixer = attachmentFixer;
        fJemhStaticAccessor = jemhStaticAccessor;
        fDomainRuleResolver = domainRuleResolver;

        //
        // Stub report implementation that simply does nothing, handed to the
        // script context additions:
        //
        fNoOpReport = new IJEMHInboundReport() {

            public void setStarted(Date started) {
            }

            public void setSections(List<String> sections) {
            }

            @Override
            public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
            }

            public void setMessages(
                    Map<String, List<IJEMHReportEntry>> messages) {
            }

            // Getters return null rather than empty collections, so any code reading this report
            // back must handle null.
            public Date getStarted() {
                return null;
            }

            @Override
            public List<String> getSections() {
                return null;
            }

            @Override
            public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
                return null;
            }

            @Override
            public Map<String, List<IJEMHReportEntry>> getMessages() {
                return null;
            }

            public void addMessages(String sectionKey, List<String> messages) {
            }

            @Override
            public void addMessage(String sectionKey, IJEMHReportEntry rep) {
            }

            @Override
            public void addMessage(String sectionKey, String message, Exception err) {
            }

            @Override
            public void addMessage(String sectionKey, String message) {
            }

            @Override
            public void addFormattedMessage(String sectionKey,
                                            String msgTitle,
                                            String msgContent,
                                            IJEMHInboundReport.EntryFormat entryFormat) {
            }

            public void addHtmlMessage(String sectionKey, String messageContent) {
            }

            public void setIssueKey(String issueKey) {
            }

            @Override
            public String getIssueKey() {
                return null;
            }
        };
    }

    /**
     * JAX-RS binds an absent int form parameter to 0, so a request missing profileId or testCaseId
     * looks up id 0 rather than failing binding.
     */
    @POST
    @Path("/eval")
    @RequiresXsrfCheck
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    @SuppressWarnings("PMD.ExcessiveMethodLength")
    public Response renderPreview(@Context HttpServletRequest hsr,
            @FormParam("atl_token") String atl_token,
            @FormParam("profileId") int profileId,
            @FormParam("testCaseId") int testCaseId,
            @FormParam("scriptLanguage") String scriptLanguage,
            @FormParam("scriptEngine") String scriptEngine,
            @FormParam("scriptContent") String script) {

        // Start time is taken before the authorization check, so the reported duration covers
        // every path, including the early mismatch return.
        final ScriptRuleResult result = new ScriptRuleResult();
        final long start = System.currentTimeMillis();

        if (isAuthorized()) {
            ProfileBean profileBean = fCacheManager.getProfile(profileId);
            JEMHTestCaseEmailEntity cte = fAos.getTestCaseEmailById(testCaseId);
            // The profile of the test case is compared only when the profile was found; for
            // example profileId 3 with a test case bound to profile 5 returns at once with this
            // error, while an unknown profileId lets the run continue with a null profile bean.
            if (null != profileBean && profileBean.getID() != cte.getProfileId()) {
                //
                // non-matching profile and test-case
                //
                result.setException("Test case is not set for use by this profile");
                result.setDuration((int) (System.currentTimeMillis() - start));
                // Errors are still sent as HTTP 200; the client reads the exception field of the
                // result.
                return Response.ok(result).build();
            }
            // retrieve context class loader prior to switching it
            final ClassLoader tcl = Thread.currentThread().getContextClassLoader();

            try {

                //
                // Switch to the mail API class loader:
                //
                Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());

                // Raw bytes of the stored test email are parsed into a MIME message by the script
                // engine manager.
                byte[] data = fJemhDataService.getTestMailContent(cte);
                Message message = fScriptEngineManager.loadMessage(data);
                IJEMHInboundReport report = new InboundMailProcessingReport();
                IJEMHRuntimeConfig profileConfig
                        = new DefaultProfileBasedConfigImpl(
                                fAuditTrailManager, fApiAccessor,
                                fJemhDataService, fContextProvider,
                                fJemhModuleFactory, fCacheManager,
                                getJEMHSupport(), fAos, fAttachmentFixer,
                                fMessageMgrUtils, report, profileBean,
                                fJemhStaticAccessor.getVelocityManager(),
                                fDomainRuleResolver);

                // The config is initialised with the parsed message and a new FakeAuditEventEntity
                // before mail utilities and the field processor context are built on it.
                profileConfig.initWith(message, new FakeAuditEventEntity());

                EMHMailAndUserUtils mailUtils = new EMHMailAndUserUtils(profileConfig);
                FieldProcessorContext fpc = new FieldProcessorContext();
                fpc.setMessage(message);
                fpc.setConfig(profileConfig);
                fpc.setReport(report);
                fpc.setBody(mailUtils.getBody(message));

                // Issue lookup uses the profile's matching rules; whatever getFinalMatch returns
                // is passed both to the field processor context and to the engine context
                // additions.
                EMHMailAndUserUtils.RelatedIssueMatch issueMatch = mailUtils.locateIssue(message);
                Issue relatedIssue = issueMatch.getFinalMatch();
                fpc.setRelatedIssue(relatedIssue);

                //
                // Define the processing parameters to be used by script to process
                // the current message:
                //
                Map<String, Object> contextAdditions
                        = fContextProvider.getGenericScriptContext(message, profileConfig,
                        report, fScriptEngineManager,
                                fJemhStaticAccessor);
                // putAll lets engine-specific entries replace generic entries that use the same
                // key.
                contextAdditions.putAll(fScriptEngineManager.getContextAdditionsFor(
                        message, null, profileConfig, fNoOpReport, relatedIssue));

                Map<String, Object> map = new HashMap<>();
                // Added after both merges, so neither source can replace it; the same map instance
                // is later returned in the result.
                contextAdditions.put("resultMap", map);

                //
                // Run script and capture execution logs:
                //
                ScriptExecutionResultBean resultBean
                        = fScriptEngineManager.runScript(
                                script, scriptEngine, scriptLanguage,
                                contextAdditions);
                // Timings are copied unconditionally, but the console log is set only when the
                // script produced non-empty output.
                String consoleOutput = resultBean.getOutput();
                result.setScriptEngineInitTime(resultBean.getScriptEngineInitTime());
                result.setScriptCompileTime(resultBean.getScriptCompileTime());
                result.setScriptEngineEvalTime(resultBean.getScriptEngineEvalTime());
                if (null != consoleOutput && !consoleOutput.isEmpty()) {
                    result.setConsoleLog(consoleOutput);
                }

                //
                // Collect the processing outcome - in case it has been set:
                //
                IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) contextAdditions.get("jemhUtils");
                IJEMHFPAuditEventEntiyDef.ProcessingOutcome evalOutcome = jemhUtils.getProcessOutcome();
                // The reject reason is copied only together with an outcome, so a reason without
                // an outcome is not reported.
                if (null != evalOutcome) {
                    result.setOutcome(evalOutcome);
                    result.setOutcomeReason(jemhUtils.getRejectReason());
                }

                //
                // Collect the contents of the map built by the script:
                //
                result.setMap(map);

                // Debug logging of each entry as key, value and simple type name, for example
                // "summary = Hello : String", or "x = null : null" for a null value.
                Set<String> mapKeys = map.keySet();
                LOG.debug("Script field processor generated the following keys:");
                for (String aKey : mapKeys) {
                    Object val = map.get(aKey);
                    LOG.debug(aKey + " = " + val + " : " + (val == null ? "null" : val.getClass().getSimpleName()));
                }

            } catch (Exception e) {
                // Any exception, from loading, issue lookup or the script itself, becomes a short
                // message; timings already set before the failure stay in the result.
                String exceptionMsg = "Script Execution failure: " + EMHStringUtils.getExceptionSnippet(e);
                result.setException(exceptionMsg);

            } finally {
                // Restored in finally so the request thread does not keep the mail loader after an
                // exception.
                Thread.currentThread().setContextClassLoader(tcl);
            }
        } else {
            result.setException("You are not authorized for this service");
        }

        // Milliseconds are narrowed to int; every outcome, including unauthorized, is returned as
        // HTTP 200 with details in the body.
        result.setDuration((int) (System.currentTimeMillis() - start));

        return Response.ok(result).build();
    }

}
