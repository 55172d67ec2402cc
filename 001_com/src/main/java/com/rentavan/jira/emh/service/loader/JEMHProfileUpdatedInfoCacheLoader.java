/*
 * Caches, per profile id, when a profile was last updated. load unboxes the Integer key and
 * fetches the profile entity through the active-object service. It then stores the entity's
 * updated timestamp, as epoch milliseconds, in a JEMHCachedProfileUpdateInfo wrapped in a
 * CacheObject. When no entity is found it logs an error and returns null rather than a wrapper.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedProfileUpdateInfo;
import com.rentavan.jira.emh.service.cache.JEMHCachedProfileUpdateInfo;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class JEMHProfileUpdatedInfoCacheLoader implements
		CacheLoader<Integer, CacheObject<IJEMHCachedProfileUpdateInfo>>
{
	private static final Logger LOG = Logger
			.getLogger(JEMHProfileUpdatedInfoCacheLoader.class);

	private final IJEMHActiveObjectService fAos;

	public JEMHProfileUpdatedInfoCacheLoader(IJEMHActiveObjectService aos)
	{
		fAos = aos;
	}

	@Override
	public CacheObject<IJEMHCachedProfileUpdateInfo> load(
			Integer profileObjId)
	{
		// Unboxing the Integer means a null key throws NullPointerException before any lookup
		// takes place.
		final int profileId = profileObjId;
        final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
        final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();
        final JEMHProfileEntity profileEntity = fAos.getProfileById(profileId);
        if ( profileEntity != null )
        {
        	final Timestamp updatedTs = profileEntity.getUpdated();
        	// getTime gives milliseconds since the epoch; for example, a timestamp 1.5 seconds
        	// past the epoch becomes 1500.
        	final long updateMillis = updatedTs.getTime();
        	// This message is logged at debug level for every profile found, without the dev-mode
        	// check that gates the timing message below.
        	LOG.debug("ProfileUpdatedCache ADDING Profile #" + profileId
        			+ " with UPDATED time: " + updateMillis + ": " + updatedTs.toString());
        	final IJEMHCachedProfileUpdateInfo cachedProfileUpdateInfo = new JEMHCachedProfileUpdateInfo( profileId, updateMillis );
            if (isDevAndDebug)
            {
                final long loadTime = System.currentTimeMillis() - start;
                LOG.debug("CacheLoadTime for " + JEMHProfileEntity.class.getName() +
                		" was: " + loadTime + " mS");
            }
        	return new CacheObject<IJEMHCachedProfileUpdateInfo>( cachedProfileUpdateInfo );
        }
        else
        {
        	LOG.error("ProfileUpdatedCache Profie #" + profileId + " is not found via AO.");
        	// An unknown profile id yields a plain null here, not a CacheObject wrapping null.
        	return null; 
        }
	}
}
