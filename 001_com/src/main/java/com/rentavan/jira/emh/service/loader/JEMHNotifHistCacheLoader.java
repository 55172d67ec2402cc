/*
 * Answers, per Jira project id, whether notification history is enabled, so the result can be
 * cached. load builds a JEMHCachedNotifHistEnablement stamped with the project id and the current
 * time as its last-checked value. It then resolves the project object through Jira's
 * ProjectManager, asks the active-object service whether notification history is on for that
 * project, and stores the resulting flag before wrapping the whole object in a CacheObject.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.service.cache.JEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import org.apache.log4j.Logger;

public class JEMHNotifHistCacheLoader implements
		CacheLoader<Long, CacheObject<IJEMHCachedNotifHistEnablement>>
{
	private final IJEMHActiveObjectService fAos;
	private static final Logger LOG = Logger
			.getLogger(JEMHNotifHistCacheLoader.class);

	public JEMHNotifHistCacheLoader(IJEMHActiveObjectService aos)
	{
		this.fAos = aos;
	}

	@Override
	public CacheObject<IJEMHCachedNotifHistEnablement> load(Long projectId)
	{
		final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
		// start is 0 unless dev-mode debug timing is on. Only then is the elapsed time computed
		// and logged.
		final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();
		
		final IJEMHCachedNotifHistEnablement cachedNotifEnabled = new JEMHCachedNotifHistEnablement();
		cachedNotifEnabled.setProjectId(projectId);
		// The last-checked time is taken before the enablement query runs, so it records when the
		// check began, not when it finished.
		cachedNotifEnabled.setLastChecked(System.currentTimeMillis());
		final boolean isEnabled = fAos
				.isNotifHistEnabledForProject(ComponentAccessor
						.getProjectManager().getProjectObj(projectId));
		cachedNotifEnabled.setEnabled(isEnabled);
		if (isDevAndDebug)
		{
			final long loadTime = System.currentTimeMillis() - start;
			LOG.debug("CacheLoadTime for " + IJEMHCachedNotifHistEnablement.class.getName() + " was: " + loadTime + " mS");
		}
		return new CacheObject<IJEMHCachedNotifHistEnablement>(
				cachedNotifEnabled);
	}
}
