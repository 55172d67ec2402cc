/* Host stand-in (stubs/): the cache library's CacheSettings; only the members this plug-in calls, and those the host's caches read. */
package com.atlassian.cache;

public final class CacheSettings
{
	private final Integer fMaxEntries;
	private final Long fExpireAfterAccessMillis;
	private final Long fExpireAfterWriteMillis;

	CacheSettings(boolean remote, boolean replicateViaCopy, boolean replicateAsynchronously, boolean flushable, Integer maxEntries,
			Long expireAfterAccessMillis, Long expireAfterWriteMillis)
	{
		fMaxEntries = maxEntries;
		fExpireAfterAccessMillis = expireAfterAccessMillis;
		fExpireAfterWriteMillis = expireAfterWriteMillis;
	}

	/** The most entries the cache holds; null when not limited. */
	public Integer getMaxEntries()
	{
		return fMaxEntries;
	}

	/** How long an entry stays after it was last read or written, in milliseconds; null when not limited. */
	public Long getExpireAfterAccess()
	{
		return fExpireAfterAccessMillis;
	}

	/** How long an entry stays after it was written, in milliseconds; null when not limited. */
	public Long getExpireAfterWrite()
	{
		return fExpireAfterWriteMillis;
	}
}
