package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * Tab class for JEMH configuration tabs. JEMHCharts implementation.
 *
 */
@WebSudoRequired
@SupportedMethods({ RequestMethod.GET

})
public class JEMHCharts extends JEMHTab {

    /**
     * Construct the tab for browser access.
     *
     * @param accessor static access class
     * @param dataService data accessor service
     * @param aos JEMH active objects service
     * @param jiraDataAccessor JIRA component accessor
     * @param pluginLicenseManager license manager for JEMH if ext is present, nullable
     */
    public JEMHCharts(final JiraStaticAccessor accessor, final JEMHDataService dataService,
            final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
            @ComponentImport final PluginLicenseManager pluginLicenseManager,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager) {
        // Collaborators are passed straight to JEMHTab; this tab keeps no fields of its own.
        super(accessor, dataService, aos, jiraDataAccessor, pluginLicenseManager,
                resourceBundleMessageSourceExtension, velocityManager);
    }

    /**
     * Get extra class details, indicating the current tab. Note, we have to do a bit of hoop jumping, to avoid
     * attempting to check the support status, when a redirect is happening.
     *
     * @param tabName the name of this tab
     * @return class to be attributed to tab type (selected means that it is the current tab). There is no additional
     * class applied to the case of non-current tabs.
     */
    @Override
    public String getTabClassAddition(String tabName) {
        // While a redirect is pending, null is returned rather than an empty class, so the support
        // status is never checked during a redirect.
        if (testForRedirect()) {
            return null;
        } else {
            // Only the "charts" tab gets "aui-nav-selected", and only when support is enabled;
            // every other case yields an empty class.
            return isSupportEnabled() ? (tabName.equals("charts") ? "aui-nav-selected" : "") : "";
        }
    }

}
