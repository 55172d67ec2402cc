/*
 * Admin action for the test-package tab, limited to GET by its annotation. It passes its injected
 * services unchanged to JEMHTab. doExecute returns "success" without calling testForRedirect, and
 * getTabClassAddition returns null for every tab.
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
 * The <code>JEMHTestPackage</code> implementor represents the automated test
 * packages which will be executed against the back end JEMH processing engine.
 */
@SupportedMethods(RequestMethod.GET)
@WebSudoRequired
public class JEMHTestPackage
    extends JEMHTab
{
    public JEMHTestPackage(final JiraStaticAccessor accessor,
                           final JEMHDataService dataService,
                           final IJEMHActiveObjectService aos,
                           final JiraDataAccessor jiraDataAccessor,
                           @ComponentImport final PluginLicenseManager plm,
                           final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
                           final IJEMHVelocityManager velocityManager)
    {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
    }

    @Override
    public String getTabClassAddition(final String tabName)
    {
        // Null for every tab name, so, unlike JEMHTestCases, this action never supplies
        // ACTIVE_TAB_STYLE for any tab.
        return null;
    }

    @Override
    public String doExecute()
        throws Exception
    {
        // No licensing check runs here; the "success" result is returned for every GET request
        // that reaches the action.
        return "success";
    }
} // End of JEMHTestPackage
