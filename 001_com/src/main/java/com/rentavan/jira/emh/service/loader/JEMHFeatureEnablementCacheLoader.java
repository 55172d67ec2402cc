/*
 * Loads the single feature enablement record for a Jira cache; the Long key is ignored. When the
 * active-object service returns an entity, load wraps it in a JEMHCachedFeatureEnablement and
 * returns that inside a CacheObject. When no record exists, the result is still a CacheObject, but
 * with no value inside it.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedFeatureEnablement;
import com.rentavan.jira.emh.service.cache.JEMHCachedFeatureEnablement;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHFeatureEnablementEntity;

import org.apache.log4j.Logger;

public class JEMHFeatureEnablementCacheLoader implements
		CacheLoader<Long, CacheObject<IJEMHCachedFeatureEnablement>>
{

	private final IJEMHActiveObjectService fAos;

	private static final Logger LOG = Logger
			.getLogger(JEMHFeatureEnablementCacheLoader.class);
	
	public JEMHFeatureEnablementCacheLoader(IJEMHActiveObjectService aos)
	{
		this.fAos = aos;
	}

	/**
	 * Returns a CacheObject wrapping null, not null itself, when no entity exists.
	 */
	@Override
	public CacheObject<IJEMHCachedFeatureEnablement> load(Long ignored)
	{
        final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
        // start is left at 0 when dev-mode debug timing is off. The elapsed time is computed and
        // logged only on the found branch, so a lookup that finds no record is never timed.
        final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();
		final JEMHFeatureEnablementEntity featureEnablementEntity = fAos.getFeatureEnablement();
		if (featureEnablementEntity != null)
		{
			final IJEMHCachedFeatureEnablement cachedFeatureEnablement = new JEMHCachedFeatureEnablement(
					featureEnablementEntity);
			if (isDevAndDebug)
			{
				final long loadTime = System.currentTimeMillis() - start;
				LOG.debug("CacheLoadTime for " + JEMHFeatureEnablementEntity.class.getName() + " was: " + loadTime + " mS");
			}
			return new CacheObject<IJEMHCachedFeatureEnablement>(
					cachedFeatureEnablement);
		}
		else
		{
			// The wrapper itself is not null here, so callers have to unwrap it and test the value
			// inside to detect a missing record.
			return new CacheObject<IJEMHCachedFeatureEnablement>(null);
		}
	}
}
