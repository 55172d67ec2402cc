/*
 * A GET-only action with no behaviour of its own: it is built with the shared services and relies
 * on JEMHActionSupport for everything it serves.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

@SupportedMethods({ RequestMethod.GET })
public class JEMHNoOp extends JEMHActionSupport {

	public JEMHNoOp(final JiraStaticAccessor accessor,
			final JEMHDataService dataService, final IJEMHActiveObjectService aos,
			final JiraDataAccessor jiraDataAccessor,
			final PluginLicenseManager plm,
			final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, 
			final IJEMHVelocityManager velocityManager) {
		// JEMHActionSupport takes the active object service first, ahead of the accessor, unlike
		// the argument order used by the tab constructors.
		super(aos, accessor, dataService, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
	}
}
