/*
 * Admin tab action with no handlers of its own: it only tells the shared tab layout to highlight
 * the "welcome" tab, and all other behaviour comes from JEMHTabActionSupport.
 */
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
 * Served only for GET requests and only within a web sudo session.
 */
@SupportedMethods(RequestMethod.GET)
@WebSudoRequired
public class JEMHWelcome extends JEMHTabActionSupport {

    private static final long serialVersionUID = -8281967001938161130L;

    public JEMHWelcome(final JiraStaticAccessor accessor, final JEMHDataService dataService,
            final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
            final @ComponentImport PluginLicenseManager plm,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager) {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
    }

    @Override
    public String getTabClassAddition(final String anID) {
        // Returns the AUI selected-tab class for the id "welcome" and an empty string for any
        // other id.
        return (anID.equals("welcome") ? "aui-nav-selected" : "");
    }
}
