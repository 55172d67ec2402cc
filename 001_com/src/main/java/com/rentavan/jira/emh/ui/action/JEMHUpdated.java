/*
 * Admin action that only renders its "success" view, under web sudo and an XSRF check, and gives
 * the view Jira's configured base URL through getBaseUrl.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

@SupportedMethods(RequestMethod.GET)
@WebSudoRequired
public class JEMHUpdated extends JEMHActionSupport {
    /**
     * Fetched once, when the action instance is created, from Jira's component accessor.
     */
    private transient ApplicationProperties fProps = ComponentAccessor.getApplicationProperties();

    public JEMHUpdated(final IJEMHActiveObjectService aos, final JiraStaticAccessor accessor,
            final JEMHDataService dataService, final JiraDataAccessor jiraDataAccessor,
            final @ComponentImport PluginLicenseManager plm,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager) {
        super(aos, accessor, dataService, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    @Override
    public String execute() throws Exception {
        // No work is done here; the view supplies all of the content.
        return "success";
    }

    /**
     * Marked HtmlSafe so Velocity inserts the value without HTML escaping; it is read from the
     * "jira.baseurl" application property.
     */
    @HtmlSafe
    public String getBaseUrl() {
        return fProps.getText("jira.baseurl");
    }
}
