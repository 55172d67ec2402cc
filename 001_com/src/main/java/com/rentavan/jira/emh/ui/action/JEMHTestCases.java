/*
 * Admin action for the test-cases tab. The constructor draws the data service, active-object
 * service, velocity manager and data accessor from the two accessors for JEMHTab. doExecute yields
 * "success" only when testForRedirect reports no licensing redirect.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;

/**
 * The <code>JEMHTestCases</code> implementor represents the test cases which will
 * be executed on the JIRA EMH configuration page.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHTestCases
    extends JEMHTab
{
    public JEMHTestCases(final JemhStaticAccessor jemhAccessor,
                         final JiraStaticAccessor jiraAccessor,
                         @ComponentImport final PluginLicenseManager plm,
                         final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension)
    {
        super(jiraAccessor, jemhAccessor.getJemhDataService(), jemhAccessor.getAOService(), jiraAccessor.getJiraDataAccessor(), plm, resourceBundleMessageSourceExtension, jemhAccessor.getVelocityManager());
    }

    @Override
    public String getTabClassAddition(final String tabName)
    {
        // Gives the active style only when tabName is "testcases" and support is enabled;
        // otherwise it gives "". tabName must not be null, because equals is called on it.
        return isSupportEnabled() ? (tabName.equals("testcases") ? ACTIVE_TAB_STYLE : "") : "";
    }

    @Override
    public String doExecute()
    {
        String ret = null;

        // When support is disabled, testForRedirect requests the licensing page and returns true,
        // and ret stays null instead of "success".
        if ( !testForRedirect() ) {
            ret = "success";
        }
        return ret;
    }
} // End of JEMHTestCases
