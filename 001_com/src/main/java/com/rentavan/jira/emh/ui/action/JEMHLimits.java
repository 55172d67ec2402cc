/*
 * Serves the limits tab of the admin UI and adds no state of its own, relying on JEMHTab for the
 * shared services and for the redirect check. Execution renders "success" unless testForRedirect
 * reports that a redirect applies, in which case it returns null.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHLimits extends JEMHTab {

	public JEMHLimits(final JiraStaticAccessor accessor,
			final JEMHDataService dataService, final IJEMHActiveObjectService aos,
			final JiraDataAccessor jiraDataAccessor,
			final PluginLicenseManager plm,
			final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, 
			final IJEMHVelocityManager velocityManager) {
		super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
	}

    @Override
    public String getTabClassAddition(final String tabName) {
        // The tab is selected only when support is enabled and the name is "limits"; otherwise,
        // including for any tab while support is disabled, the class is empty.
        return isSupportEnabled() ? tabName.equals("limits") ? "aui-nav-selected" : "" : "";
    }

	@Override
	public String doExecute() {
		String ret = null;
		if (!testForRedirect()) {
			ret = "success";
		}
		return ret;
	}
}
