/*
 * Loads the user macro text for a Jira cache; the Long key is ignored. load fetches the macros
 * string through the active-object service and, when that string is present, wraps it in a
 * JEMHCachedUserMacros inside a CacheObject.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedUserMacro;
import com.rentavan.jira.emh.service.cache.JEMHCachedUserMacros;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import org.apache.log4j.Logger;

public class JEMHUserMacroCacheLoader implements
		CacheLoader<Long, CacheObject<IJEMHCachedUserMacro>>
{
	private final IJEMHActiveObjectService fAos;

	private static final Logger LOG = Logger
			.getLogger(JEMHUserMacroCacheLoader.class);
	
	public JEMHUserMacroCacheLoader(IJEMHActiveObjectService aos)
	{
		this.fAos = aos;
	}

	@Override
	public CacheObject<IJEMHCachedUserMacro> load(Long ignored)
	{
        final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
        // start is 0 unless dev-mode debug timing is on. Only the non-null branch measures and
        // logs the elapsed time, so a lookup that finds no macros is never timed.
        final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();
		final String userMacros = fAos.getUserMacros();
		// A null from getUserMacros makes the loader return an empty wrapper. An empty string is still wrapped
		// and cached.
		if (userMacros != null)
		{
			final IJEMHCachedUserMacro cachedMacro = new JEMHCachedUserMacros(userMacros);
			if (isDevAndDebug)
			{
				final long loadTime = System.currentTimeMillis() - start;
				LOG.debug("CacheLoadTime for " + IJEMHCachedUserMacro.class.getName() + " was: " + loadTime + " mS");
			}
			return new CacheObject<IJEMHCachedUserMacro>(
					cachedMacro);
		}
		else
		{
			return new CacheObject<IJEMHCachedUserMacro>(null);
		}
	}
}
