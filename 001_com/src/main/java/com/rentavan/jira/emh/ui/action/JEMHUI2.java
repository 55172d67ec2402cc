/*
 * Admin tab action that controls access to the new user interface. doDefault returns "success"
 * only when Jira runs in dev mode and the cached feature enablement has the new UI turned on; in
 * every other case it returns "error". The tab highlight likewise depends on support being
 * enabled.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods(
{ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHUI2 extends JEMHTabActionSupport {
    private static final Logger LOG = LoggerFactory.getLogger(JEMHUI2.class);

    // Source of the feature enablement flags that doDefault reads.
    private transient IJEMHCacheManager fCacheManager;

    public JEMHUI2(final IJEMHActiveObjectService aos, final JiraStaticAccessor accessor,
            final JEMHDataService dataService, final JiraDataAccessor jiraDataAccessor,
            final @ComponentImport PluginLicenseManager plm,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager, final IJEMHCacheManager cacheManager) {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fCacheManager = cacheManager;
    }

    @Override
    public String getTabClassAddition(final String anID) {
        final boolean isSupportEnabled = isSupportEnabled();

        // When support is disabled, no tab is marked selected, not even "newUI".
        if (isSupportEnabled) {
            // only mark the 'newUI' tab as selected when support is enabled
            return (anID.equals("newUI") ? "aui-nav-selected" : "");
        } else {
            return "";
        }
    }

    @SupportedMethods(RequestMethod.GET)
    @Override
    public String doDefault() {
        // Starts as the error view; only the nested checks below can change it to success.
        String redirect = "error";
        // if new ui is enabled and we're in dev mode
        if (isDevMode()) {
            final FeatureEnablementBean enabledFeatures = fCacheManager.getFeatureEnablement();
            // A missing enablement bean is treated as the new UI being off.
            if (enabledFeatures != null) {
                final boolean newUIEnabled = enabledFeatures.isNewUIEnabled();

                if (newUIEnabled) {
                    LOG.debug("Redirecting to the new UI");
                    redirect = "success";
                }
            }
        }

        return redirect;
    }
}
