/*
 * Builds the cached audit configuration for a Jira cache. On a miss, load reads the audit config
 * entity through the active-object service, wraps it in a JEMHCachedAuditConfig and returns that
 * inside a CacheObject. The auditConfigId key plays no part in the lookup, so every key resolves
 * to the same stored configuration.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.cache.JEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;

import org.apache.log4j.Logger;

public class JEMHAuditConfigCacheLoader implements
		CacheLoader<Integer, CacheObject<IJEMHCachedAuditConfig>>
{
	private static final Logger LOG = Logger
			.getLogger(JEMHAuditConfigCacheLoader.class);
	private final IJEMHActiveObjectService fAos;

	public JEMHAuditConfigCacheLoader(IJEMHActiveObjectService aos)
	{
		this.fAos = aos;
	}

	@Override
	public CacheObject<IJEMHCachedAuditConfig> load(Integer auditConfigId)
	{

		// Timing runs only in dev mode with debug logging on. Otherwise start stays 0 and is never
		// read, so no clock call is made.
		final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
		final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();
		final IJEMHCachedAuditConfig cachedAuditConfig = new JEMHCachedAuditConfig(
				fAos.getAuditConfigEntity());
		if (isDevAndDebug)
		{
			final long loadTime = System.currentTimeMillis() - start;
			LOG.debug("CacheLoadTime for " + JEMHAuditConfigEntity.class.getName() + " was: " + loadTime + " mS");
		}
		return new CacheObject<IJEMHCachedAuditConfig>(cachedAuditConfig);
	}
}
