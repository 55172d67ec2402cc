package com.rentavan.jira.emh.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.integration.ITVelocityManager;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.springframework.stereotype.Component;

/**
 * Provides ITVelocityManager-related utility functions for the
 * use of the IntegrationTestHarness and testing classes.
 *
 */
@ExportAsService
@Component
public class DefaultITVelocityManager implements ITVelocityManager {
    
    private final IJEMHGenericContextProvider fGenericContextProvider;
    private final JemhStaticAccessor fJemhStaticAccessor;
    private final MessageMgrUtils fMessageMgrUtils;
    private final String fBaseUrl;
    private final IJEMHScriptEngineManager fScriptEngineManager;
    private final IJEMHAuditTrailManager fAuditTrailManager ;
    private final IJEMHActiveObjectService fActiveObjectsService;
    private final JEMHDataService fJemhDataService;
    private final JEMHModuleFactory fJemhModuleFactory;
    private final JEMHSupport fSupport;
    private final IJEMHCacheManager fCacheManager;
    private final APIAccessor fApiAccessor;
    private final IJEMHAttachmentFixer fAttachmentFixer;
    private final IJEMHDomainRuleResolver fDomainRuleResolver;
    /**
     * Injected separately from fGenericContextProvider; only the two generic property getters use
     * this one, everything else uses fGenericContextProvider.
     */
    private final IJEMHGenericContextProvider fContextProvider;
    private final JiraAuthenticationContext fAuthContext ;
    private static final String CONTEXT = "context";
    
    
    /**
     * Construct the DefaultITVelocityManager instance, injecting necessary
     * dependencies (beans) from the Spring application context.
     *
     * @param jemhStaticAccessor jemhStaticAccessor, provides access to the
     *        JEMH velocity manager.
     * @param genericContextProvider Component that provides a generic plugin runtime environment
     * context.
     * @param messageMgrUtils messageMgrUtils Utility functions
     * from the Message Manager.
     * @param scriptEngineManager scriptEngineManager, Provides the
     *        scripting engine configuration and invocation capabilities.
     * @param auditTrailManager auditTrailManager, Configuration and support for
     *        auditing operations.
     * @param ao ActiveObjects engine and meta-data service.
     * @param dataService JEMHDataService, Provides a unified data access service
     *        for core profile based components.
     * @param moduleFactory moduleFactory, Factory for the per profile pipeline
     *        modules.
     * @param jiraDataAccessor jiraDataAccessor, Wrapper for a number of
     *        jira.component.ComponentAccessor methods.
     * @param cacheManager cacheManager, Configures the various caches.
     * @param apiAccessor APIAccessor, API accessor used by the profile based
     *        runtime configuration.
     * @param plm Plugin license manager.
     * @param attachmentFixer IJEMHAttachmentFixer, Provides the safe attachment
     * handling.
     * @param domainRuleResolver domainRuleResolver, Provides the domain rule
     *        matching logic.
     * @param contextProvider Provider of the generic context properties.
     * @param authContext Jira authentication context.
     */
    public DefaultITVelocityManager(JemhStaticAccessor jemhStaticAccessor, 
            IJEMHGenericContextProvider genericContextProvider,
            MessageMgrUtils messageMgrUtils, 
            IJEMHScriptEngineManager scriptEngineManager, 
            IJEMHAuditTrailManager auditTrailManager, 
            IJEMHActiveObjectService ao, 
            JEMHDataService dataService,
            JEMHModuleFactory moduleFactory, 
            JiraDataAccessor jiraDataAccessor, 
            IJEMHCacheManager cacheManager,
            APIAccessor apiAccessor, 
            PluginLicenseManager plm,
            IJEMHAttachmentFixer attachmentFixer,
            IJEMHDomainRuleResolver domainRuleResolver,
            IJEMHGenericContextProvider contextProvider,
            @ComponentImport JiraAuthenticationContext authContext) {
        this.fJemhStaticAccessor = jemhStaticAccessor;
        this.fGenericContextProvider = genericContextProvider;
        this.fMessageMgrUtils = messageMgrUtils;
        this.fScriptEngineManager = scriptEngineManager;
        // The base URL is read once here, so a later change to the Jira base URL is not seen until
        // this component is recreated.
        this.fBaseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
        this.fAuditTrailManager = auditTrailManager;
        this.fActiveObjectsService = ao;
        this.fJemhDataService = dataService;
        this.fJemhModuleFactory = moduleFactory;
        // Built here rather than injected, from the same active objects and data service
        // instances. It is passed into every runtime configuration built in
        // getMessageScriptContextParameters.
        this.fSupport = new JEMHSupport(this.fActiveObjectsService
                , this.fJemhDataService
                , jiraDataAccessor
                , plm, jemhStaticAccessor.getVelocityManager());
        this.fCacheManager = cacheManager;
        this.fApiAccessor = apiAccessor;
        this.fAttachmentFixer = attachmentFixer;
        this.fDomainRuleResolver = domainRuleResolver;
        this.fContextProvider = contextProvider;
        this.fAuthContext = authContext;
    }
    
    /**
     * Renders the given content with the context for the given context type,
     * additionally exposing the profile entity looked up by
     * <code>profileId</code> as "injectedProfile".
     * 
     * @param sender Message sender.
     * @param issue The issue where the content comes from.
     * @param content The HTML or Plain text fragment to process.
     * @param profileId The desired Profile ID
     * @param contextType @link ContextType enum value
     * @return Encoded (HTML) content.
     * @throws Exception
     */
    public String getEncodedBodyForContentWithInjectedProfileEntity(ApplicationUser sender, Issue issue, String content,
            Integer profileId, ContextType contextType) throws Exception {
        
        // The returned map already holds itself under "context", so the entry added below is also
        // visible to templates as context.injectedProfile.
        final Map<String, Object> contextParameters = this.getContextTypeMap(sender, issue, profileId, contextType);
        
        //  Get the Profile Entity
        final JEMHProfileEntity profile = fActiveObjectsService.getProfileById(profileId);
        // Put after the context is built, so it replaces any "injectedProfile" entry the context
        // providers supplied.
        contextParameters.put("injectedProfile", profile);
        
        // Provide the context parameters to the Velocity template
        return fJemhStaticAccessor.getVelocityManager().getEncodedBodyForContent(content, fBaseUrl, contextParameters);        
    }

    /**
     * Renders the given content with the context built by
     * {@link #getContextTypeMap}.
     * 
     * @param sender Message from
     * @param issue Related JIRA issue
     * @param content The content to parse
     * @param profileId Targeted profile
     * @param contextType Enum ContextType
     * @return The content having been parsed with correct context objects.
     * @throws Exception
     */
    public String getEncodedBodyForContent(ApplicationUser sender, Issue issue, String content,
            Integer profileId, ContextType contextType) throws Exception {
        
        final Map<String, Object> contextParameters = this.getContextTypeMap(sender, issue, profileId, contextType);

        // Now the script context is built we can start the parse and
        // render using the EMH Velocity manager.
        return fJemhStaticAccessor.getVelocityManager().getEncodedBodyForContent(
                content, fBaseUrl, contextParameters);
    }

    /**
     *  Renders the given content with the generic context for the sender
     *  and issue.
     */
    public String getEncodedBodyForContent(ApplicationUser sender, Issue issue, String content) throws Exception {
        Map<String, Object> contextParameters = fGenericContextProvider.getGenericScriptContext();
        contextParameters.putAll(fMessageMgrUtils.getGenericContext(sender, issue, fGenericContextProvider));
        contextParameters.putAll(fGenericContextProvider.getFakeScriptContextAdditions());
        // The map refers to itself under "context", so templates reach every entry as
        // $context.key. Code that walks the map recursively must allow for this cycle.
        contextParameters.put(CONTEXT, contextParameters);

        // Now the script context is built we can start the parse and
        // render using the EMH Velocity manager.
        return fJemhStaticAccessor.getVelocityManager().getEncodedBodyForContent(
                content, fBaseUrl, contextParameters);
    }

    /**
     *  Renders the given content with the generic script context, the generic
     *  context and the script context additions of the given profile.
     */
    public String getEncodedBodyForContent(ApplicationUser sender, Issue issue, String content, Integer profileId)
            throws Exception {
        // Later putAll calls win on duplicate keys. Fake additions override the generic context,
        // which overrides the generic script context. The profile's message script additions then
        // override all three.
        final Map<String, Object> contextParameters = fGenericContextProvider.getGenericScriptContext();
        contextParameters.putAll(fMessageMgrUtils.getGenericContext(sender, issue, fGenericContextProvider));
        contextParameters.putAll(fGenericContextProvider.getFakeScriptContextAdditions());
        // Get any additional script context related to the message
        getMessageScriptContextParameters(issue, profileId, contextParameters);
        // Put last so no context addition can replace the "context" entry.
        contextParameters.put(CONTEXT, contextParameters);

        return fJemhStaticAccessor.getVelocityManager().getEncodedBodyForContent(
                content, fBaseUrl, contextParameters);
    }
    
 
    /**
     * Populate and return a map of context objects. For
     * ContextType.SCRIPT with a positive profileId the script context of
     * that profile is used, otherwise the generic context. The map itself
     * is also available under the "context" key.
     * 
     * @param sender Sending application user
     * @param issue A relating JIRA issue
     * @param profileId Targeted profile
     * @param contextType Enum ContextType
     * @return Returns the context map.
     */
    public Map<String, Object> getContextTypeMap(ApplicationUser sender, Issue issue, Integer profileId, ContextType contextType) throws Exception {
        final Map<String, Object> contextParameters;
        
        // contextType must not be null, because equals is called on it. A null, zero or negative
        // profileId falls back to the generic context. Unlike the four argument overload, the
        // script branch does not merge the generic context from fMessageMgrUtils.
        if(contextType.equals(ContextType.SCRIPT) && profileId != null && profileId > 0) {
            contextParameters = fGenericContextProvider.getGenericScriptContext();
            contextParameters.putAll(fGenericContextProvider.getFakeScriptContextAdditions());
            // Get any additional script context related to the message
            getMessageScriptContextParameters(issue, profileId, contextParameters);
        } else {
            // This branch adds no profile script additions, so profileId is ignored here.
            contextParameters = fMessageMgrUtils.getGenericContext(sender, issue, fGenericContextProvider);
        }
                
        // The self reference is stored last in both branches, so callers that add entries
        // afterwards still see them through "context".
        contextParameters.put(CONTEXT, contextParameters);
        return contextParameters;
    }

    /**
     * Get the generic script context properties.
     *
     * @return Map of string keys and object values.
     */
    public Map<String, Object> getGenericScriptContextProperties() {
        return this.fContextProvider.getGenericScriptContextProperties();
    }

    /**
     * Uses the logged in user and a new field processor context.
     * 
     * @return Generic context values map.
     */
    public Map<String, Object> getGenericContextProperties() {
        // For an anonymous request the logged in user is null and is passed on as is. A fresh
        // FieldProcessorContext is used on each call.
        return this.fContextProvider.getGenericContextProperties(fAuthContext.getLoggedInUser(),
                        new FieldProcessorContext());
    }
    
    /**
     * The int parameter unboxes the caller's Integer, so a null profileId from the four argument
     * getEncodedBodyForContent throws NullPointerException here.
     */
    private void getMessageScriptContextParameters(final Issue issue, final int profileId,
            Map<String, Object> contextParameters) throws Exception {
        // An empty stream yields a MimeMessage with no headers and no content. The script
        // additions are computed against that message.
        try (ByteArrayInputStream is = new ByteArrayInputStream(new byte[0])) {
            // and we can use the script manager to work out what additional
            // script context may be applied.
            final ProfileBean profileBean = fCacheManager.getProfile(profileId);
            // Fails before any runtime configuration is built, so an unknown profile id never
            // reaches the script engine.
            if (profileBean == null) {
                throw new IllegalStateException("Project with id " + profileId + " cannot be found");
            }

            // MimeMessage accepts a null Session.
            final MimeMessage message = new MimeMessage((Session) null, is);

            // A new runtime configuration and new reports are created on every call; nothing is
            // kept between renders.
            final IJEMHRuntimeConfig runtimeConfiguration
                    = new DefaultProfileBasedConfigImpl(
                            this.fAuditTrailManager, this.fApiAccessor, this.fJemhDataService, this.fGenericContextProvider, this.fJemhModuleFactory, this.fCacheManager, this.fSupport, this.fActiveObjectsService, this.fAttachmentFixer,
                            this.fMessageMgrUtils, new InboundMailProcessingReport(), profileBean, fJemhStaticAccessor.getVelocityManager(), this.fDomainRuleResolver);
            // populate some additional values in the context object
            contextParameters.putAll(
                    fScriptEngineManager.getContextAdditionsFor(message, null, runtimeConfiguration,
                            new InboundMailProcessingReport(), issue));
        }
    }
    
    
}
