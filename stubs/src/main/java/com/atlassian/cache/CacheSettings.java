/* Host stand-in (stubs/): the cache library's CacheSettings; only the members this plug-in calls. */
package com.atlassian.cache;

public final class CacheSettings
{
	CacheSettings(boolean remote, boolean replicateViaCopy, boolean replicateAsynchronously, boolean flushable, Integer maxEntries,
			Long expireAfterAccessMillis, Long expireAfterWriteMillis)
	{
	}
}
