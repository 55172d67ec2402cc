/*
 * Web condition that shows an item only when the support check passes. The result is cached in
 * static fields shared by every instance and is rechecked at most once per five-minute window.
 */
package com.rentavan.jira.emh.condition;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.Map;

public class JEMHLicensedCondition implements Condition {
	/**
	 * Window in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	public static final long ENABLE_TTL = (long) 5 * 60 * 1000;
	private JEMHSupport fEmhSupport;
	private static long gLastTested = 0;
	private static boolean gEnabled = false;
	
    public JEMHLicensedCondition (JEMHDataService dataService, IJEMHActiveObjectService aos, JiraDataAccessor jiraDataAccessor, @ComponentImport PluginLicenseManager plm, IJEMHVelocityManager velocityManager)
    {
		fEmhSupport = new JEMHSupport (aos, dataService, jiraDataAccessor, plm, velocityManager);
    }

    @Override
    public void init (Map<String, String> params) {
    }

	@Override
    public boolean shouldDisplay (Map<String, Object> context)
	{
		long now = System.currentTimeMillis ();
		//test again for cache every so often
        if (gLastTested == 0 || (now - gLastTested) > ENABLE_TTL) {
            try {
                // Setting the timestamp before the call means an exception leaves gEnabled false
                // for the full five minutes.
                gLastTested = now;
                gEnabled = fEmhSupport.isSupportEnabled ();
            }
            catch (Exception e) {
                gEnabled = false;
            }
        }
		
		return gEnabled;
    }
}
