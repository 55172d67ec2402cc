package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.api.ao.IJEMHLimitEntityDef;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Loads limits that are not present in the cache. The procedure is : 
 * 	- For a limit_changed_timestamp key, return the latest limit change time.
 * 	- Otherwise attempt to lookup the limit via the key. 
 *	- Failing that use the default limit with a matching key.
 */
public class JEMHLimitLoader implements CacheLoader<String, CacheObject<String>>
{
	/**
	 * This field is static, so every instance reads the defaults passed to the most recently
	 * constructed loader.
	 */
	private static Properties fCachedDefaultLimits;
	private final IJEMHActiveObjectService fAos;
	private static final Logger LOG = Logger.getLogger(JEMHLimitLoader.class);

	public JEMHLimitLoader(IJEMHActiveObjectService aos, Properties cachedDefaultLimits)
	{
		this.fAos = aos;
		fCachedDefaultLimits = cachedDefaultLimits;
	}

	@Override
	public CacheObject<String> load(@NotNull String key)
	{
        final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
		final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();
		
		String fullLimit = "";
		
		// This is a prefix match, so any key starting with this text returns the latest change
		// time as a decimal string; for example, 42 becomes "42".
		if(key.startsWith("limit_changed_timestamp"))
		{
			final long lastChange;
			lastChange = fAos.getLatestLimitChange();
			fullLimit = "" + lastChange;
		}
		else
		{
			final IJEMHLimitEntityDef limitEntity = fAos.getLimitByKey(key);
			if (limitEntity != null)
			{
				fullLimit = limitEntity.getLimit();
			}
			else
			{
				// Properties.getProperty gives null for a missing key, so the cached value can
				// wrap null.
				fullLimit = fCachedDefaultLimits.getProperty(key);
			}
		}
        if (isDevAndDebug) 
        {
            final long loadTime = System.currentTimeMillis() - start;
            LOG.debug("CacheLoadTime for " + IJEMHLimitEntityDef.class.getName() + 
            		" was: " + loadTime + " mS");
        } 
        return new CacheObject<String>(fullLimit);
	}
}
