package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.api.extension.cf.IJEMHCustomFieldAdapter;
import com.rentavan.jira.emh.api.extension.command.IJEMHCommandSetProvider;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.idprovider.IJEMHAlternateIdProvider;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJEMHGreenhopperAPI;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * JEMH Administration tab controller for the extensions tab.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHExtensions extends JEMHTab
{
    private static final Logger LOG = Logger.getLogger(JEMHExtensions.class);

    private transient JEMHModuleFactory fModuleFactory;

    private transient IJEMHScriptEngineManager fScriptEngineManager;

    private transient APIAccessor fApiAccessor;

    /**
     * Default constructor.
     * 
     * @param app
     *            the active object service.  Cannot be null.
     * @param pm
     *            the static accessor.  Cannot be null.
     * @param dataService
     *            the data service.  Cannot be null.
     * @param jiraDataAccessor
     *            the data accessor.  Cannot be null.
     * @param plm LicenseManager
     * @param resourceBundleMessageSourceExtension RB service
     * @param jemhScriptEngineManager script engine manager
     * @param apiAccessor API accessor
     * @param velocityManager
     *            velocity manager
     */
    public JEMHExtensions(
            final JiraStaticAccessor pm,
            final JEMHDataService dataService,
            final IJEMHActiveObjectService app,
            final JiraDataAccessor jiraDataAccessor,
            final @ComponentImport PluginLicenseManager plm,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHScriptEngineManager jemhScriptEngineManager,
            final APIAccessor apiAccessor,
            final IJEMHVelocityManager velocityManager)
    {
        super(pm, dataService, app, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        // The factory is built here from the platform's plugin accessor rather than injected, so
        // each action instance gets its own factory.
        fModuleFactory = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());
        fScriptEngineManager = jemhScriptEngineManager;
        fApiAccessor = apiAccessor;
    }

    @Override
    public String getTabClassAddition(final String tabName)
    {
        // This returns the selected-tab CSS class only for "extensions" and an empty string for
        // any other name. A null tabName throws.
        return tabName.equals("extensions") ? "aui-nav-selected" : "";
    }

    /**
     * @return collection of available alternate id providers
     */
    public Collection<IJEMHAlternateIdProvider> getAlternateIdProviders()
    {
        // Each list getter returns null when the lookup throws, so the page must handle null. The
        // matching get...Error method reports the message.
        try {
            return fModuleFactory.getAlternateIdProviders();
        } catch (final Exception e) {
            LOG.error("Unable to retrieve AlternateIdProvider, perhaps a dependant class is not available: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * @return collection of available attachment filters
     */
    public Collection<IJEMHAttachmentFilterProvider> getAttachmentFilters()
    {
        try {
            return fModuleFactory.getAttachmentFilterProviders();
        } catch (final Exception e) {
            LOG.error("Unable to retrieve AttachmentFilters, perhaps a dependant class is not available: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * @return collection of available message filters
     */
    public Collection<IJEMHMessageFilterProvider> getMessageFilters()
    {
        try {
            return fModuleFactory.getMessageFilterProviders();
        } catch (final Exception e) {
            LOG.error("Unable to retrieve MessageFilters, perhaps a dependant class is not available: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * @return collection of available command set providers
     */
    public Collection<IJEMHCommandSetProvider> getCommandSetProviders()
    {
        try {
            return fModuleFactory.getCommandSetProviders();
        } catch (final Exception e) {
            LOG.error("Unable to retrieve CommandSet providers, perhaps a dependant class is not available: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * @return map of available adapters for corresponding custom fields
     */
    public Map<String, IJEMHCustomFieldAdapter> getCustomFieldAdapters()
    {
        try {
            return fModuleFactory.getCustomFieldAdapterMap();
        } catch (final Exception e) {
            LOG.error("Unable to retrieve Custom Field Adapters, perhaps a dependant class is not available: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * @return collection of available Mail Header PreProcessing Tasks
     */
    public Collection<IJEMHMailHeaderPreProcTask> getMailHeaderPreProcTasks()
    {
        try {
            return fModuleFactory.getMailHeaderPreProcTasks();
        } catch (final Exception e) {
            LOG.error("Unable to retrieve MailHeaderPreProcTasks, perhaps a dependant class is not available: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * 
     * @return error text or {@code null} if ok
     */
    public String getMailHeaderPreProcTaskError()
    {
        // The lookup runs again just to capture its failure text. Null means the lookup succeeded,
        // or that the thrown exception carried no message.
        String error = null;

        try {
            fModuleFactory.getMailHeaderPreProcTasks();
        } catch (final Exception e) {
            error = e.getLocalizedMessage();
        }

        return error;
    }

    /**
     * @return error text or {@code null} if ok
     */
    public String getCommandSetProviderError()
    {
        // This follows the same pattern as getMailHeaderPreProcTaskError: a fresh lookup whose
        // exception message becomes the result.
        String error = null;

        try {
            fModuleFactory.getCommandSetProviders();
        } catch (final Exception e) {
            error = e.getLocalizedMessage();
        }

        return error;
    }

    /**
     * @return error text or {@code null} if ok
     */
    public String getMessageFilterProviderError()
    {
        String error = null;

        try {
            fModuleFactory.getMessageFilterProviders();
        } catch (final Exception e) {
            error = e.getLocalizedMessage();
        }

        return error;
    }

    /**
     * @return error text or {@code null} if ok
     */
    public String getAttachmentFilterProviderError()
    {
        String error = null;

        try {
            fModuleFactory.getAttachmentFilterProviders();
        } catch (final Exception e) {
            error = e.getLocalizedMessage();
        }

        return error;
    }

    /**
     * @return error text or {@code null} if ok
     */
    public String getAlternateIdProviderError()
    {
        String error = null;

        try {
            fModuleFactory.getAlternateIdProviders();
        } catch (final Exception e) {
            error = e.getLocalizedMessage();
        }

        return error;
    }

    /**
     * @return error text or {@code null} if ok
     */
    public String getCustomFieldAdapterError()
    {
        String error = null;

        try {
            fModuleFactory.getCustomFieldAdapterMap();
        } catch (final Exception e) {
            error = e.getLocalizedMessage();
        }

        return error;
    }

    /**
     * @return collection of available transport providers
     */
    public Collection<IJEMHTransportProvider> getTransportProviders()
    {
        // Unlike the other lookups, a failure here is not caught and reaches the caller. There is
        // no paired error getter.
        return fModuleFactory.getTransportProviders();
    }

    /**
     * @return list of available field processors
     */
    public List<IJEMHFieldProcessor> getFieldProcessors()
    {
        // On failure this returns null and logs, and the text is available from
        // getFieldProcessorError.
        try {
            return fModuleFactory.getFieldProcessors();
        } catch (final Exception e) {
            LOG.error("Unable to retrieve Field Processors, perhaps a dependant class is not available: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * 
     * @return error text or {@code null} if ok
     */
    public String getFieldProcessorError()
    {
        String error = null;

        try {
            fModuleFactory.getFieldProcessors();
        } catch (final Exception e) {
            error = e.getLocalizedMessage();
        }

        return error;
    }

    /**
     * @param o
     *            check if module is internal
     * @return {@code true} if source is internal
     */
    public boolean isInternal(final Object o)
    {
        // A null argument gives false, because instanceof is false for null.
        return o instanceof InternalModuleMarker;
    }

    /**
     * @return list of installed script engines
     */
    public List<ScriptBean> getInstalledScriptEngines()
    {
        // This stays null if listing the engines throws, so callers see null rather than an empty
        // list.
        List<ScriptBean> r = null;

        try {
            r = fScriptEngineManager.getInstalledScriptEngines();
        } catch (final Exception e) {
            LOG.error("Cant list script engines : " + e.getLocalizedMessage(), e);
        }

        return r;
    }

    /**
     * @return {@code true} if script runner available
     */
    public boolean isScriptRunnerAvailable()
    {
        return fApiAccessor.isScriptRunnerInstalled();
    }

    /**
     * @return {@code true} if jsd available
     */
    public boolean isJsdAvailable()
    {
        // JSD counts as available exactly when the accessor hands back a non-null API.
        final IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
        return jsdApi != null;
    }

    /**
     * @return {@code true} if assets available
     */
    public boolean isJAssetsAvailable()
    {
        return fApiAccessor.isAssetsInstalled();
    }

    /**
     * @return {@code true} if greenhopper available
     */
    public boolean isGreenhopperAvailable()
    {
        // Greenhopper availability uses the same non-null test as isJsdAvailable.
        final IJEMHGreenhopperAPI greenhopperAPI = fApiAccessor.getGreenhopperApi();
        return greenhopperAPI != null;
    }
}
