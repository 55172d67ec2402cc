package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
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
 * The class allows GET and POST. The one mutating action narrows itself to POST with an XSRF
 * check.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHDiagnostics extends JEMHTabActionSupport {

    /** clear the mail prefix? */
    private boolean fClearMailPrefix;

    /**
     * Create services for the diagnostics tab of the JEMH ui.
     *
     * @param accessor static access class
     * @param dataService data accessor service
     * @param aos JEMH active objects service
     * @param jiraDataAccessor JIRA component accessor
     * @param pluginLicenseManager license manager for JEMH if ext is present, nullable
     */
    public JEMHDiagnostics(final JiraStaticAccessor accessor, final JEMHDataService dataService,
            final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
            @ComponentImport final PluginLicenseManager pluginLicenseManager,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager) {
        super(accessor, dataService, aos, jiraDataAccessor, pluginLicenseManager,
                resourceBundleMessageSourceExtension, velocityManager);
    }

    /**
     * Get extra class details, indicating the current tab.
     *
     * @param tabName the name of this tab
     * @return class to be attributed to tab type (selected means that it is the current tab)
     */
    @Override
    public String getTabClassAddition(String tabName) {
        return tabName.equals("diagnostics") ? "aui-nav-selected" : "";
    }

    /*
     * Clear the prefix of the default SMTP mail server, if requested.
     */
    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.POST })
    public String doClearMailPrefix() throws MailException {

        // Nothing changes unless the checkbox was posted as "on". An unset flag still returns
        // "success".
        if (fClearMailPrefix) {
            final SMTPMailServer defaultMailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();

            if (defaultMailServer == null) {
                // "error" is returned only when clearing was requested and no default SMTP server
                // exists.
                return "error";
            } else {
                // The prefix becomes the empty string, not null. The update call stores the change
                // on the server manager.
                defaultMailServer.setPrefix("");
                MailFactory.getServerManager().update(defaultMailServer);
            }

        }

        return "success";
    }

    public void setClearMailPrefix(String value) {
        // Only "on", in any case, sets the flag; value must not be null.
        fClearMailPrefix = value.equalsIgnoreCase("on") ? true : false;
    }

    public String getCurrentMailPrefix() {

        String ret;

        // The braced placeholders tell apart a null prefix, an empty prefix and a missing server.
        // Each of these would otherwise render as blank text.
        final SMTPMailServer defaultMailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
        if (defaultMailServer != null) {
            String prefix = defaultMailServer.getPrefix();
            if (prefix == null) {
                prefix = "{null, really}";
            } else if (prefix.length() == 0) {
                prefix = "{empty}";
            }
            ret = prefix;
        } else {
            ret = "{no mail server configured}";
        }

        return ret;
    }

}
