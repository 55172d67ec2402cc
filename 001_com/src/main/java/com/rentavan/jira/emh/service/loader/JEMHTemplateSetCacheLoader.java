/*
 * Loads a template set by numeric id for a Jira cache and, as a side effect, records when it was
 * last used. load narrows the Long key to an int and fetches the entity through the active-object
 * service. If the entity is found, load may update and save its lastUsed timestamp, then wraps it
 * in a JEMHCachedTemplate. An unknown id yields CacheObject.NULL().
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class JEMHTemplateSetCacheLoader implements
		CacheLoader<Long, CacheObject<JEMHCachedTemplate>>
{

	private static final Logger LOG = Logger.getLogger(JEMHTemplateSetCacheLoader.class);
	
	// 1000*60*15
	private static final long DUR_15MINS = 900000;

	private final IJEMHActiveObjectService fAos;

	public JEMHTemplateSetCacheLoader(IJEMHActiveObjectService fAos)
	{
		this.fAos = fAos;
	}

	@Override
	public CacheObject<JEMHCachedTemplate> load(Long key)
	{
		CacheObject<JEMHCachedTemplate> ret = null;
        final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
        final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();
        // intValue keeps only the low 32 bits of the key, so a key outside the int range looks up
        // a different id.
        final JEMHTemplateSetEntity ts = fAos.getTemplateSetById(key.intValue());
		if (ts != null)
		{
			// nowMillis is read once, so the cutoff and the new timestamp agree. For example, with
			// lastUsed at 10:10 and now at 10:20, the cutoff is 10:05 and nothing is written; a
			// lastUsed of 10:00 falls before the cutoff and is replaced with 10:20. A null
			// lastUsed is always written.
			final long nowMillis = System.currentTimeMillis();
			// Update the last used time stamp to NOW, but at most once every
			// 15 minutes.
			if ((ts.getLastUsed() == null || ts.getLastUsed()
					.before(new Timestamp(nowMillis - DUR_15MINS))))
			{
	            LOG.debug("Update Template #" + key + " lastUsed time");
				ts.setLastUsed(new Timestamp(nowMillis));
				// save persists the new lastUsed while the cache is loading, so a cache miss can
				// cause a database write.
				ts.save();
			}
			
			ret = CacheObject.wrap(new JEMHCachedTemplate(ts));
            if (isDevAndDebug) 
            {
                final long loadTime = System.currentTimeMillis() - start;
                LOG.debug("CacheLoadTime for " + JEMHTemplateSetEntity.class.getName() +
                		" was: " + loadTime + " mS");
            }
		}
		else
		{
			// A missing template set is not timed; only the found branch logs its load time.
			ret = CacheObject.NULL();
		}

		return ret;
	}
}
