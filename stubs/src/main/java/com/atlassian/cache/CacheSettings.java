/* Host stand-in (stubs/): the cache library's CacheSettings; only the members this plug-in calls. */
package com.atlassian.cache;

public final class CacheSettings
{
	private final boolean fRemote;
	private final boolean fReplicateViaCopy;
	private final boolean fReplicateAsynchronously;
	private final boolean fFlushable;
	private final Integer fMaxEntries;
	private final Long fExpireAfterAccessMillis;
	private final Long fExpireAfterWriteMillis;

	CacheSettings(boolean remote, boolean replicateViaCopy, boolean replicateAsynchronously, boolean flushable, Integer maxEntries,
			Long expireAfterAccessMillis, Long expireAfterWriteMillis)
	{
		fRemote = remote;
		fReplicateViaCopy = replicateViaCopy;
		fReplicateAsynchronously = replicateAsynchronously;
		fFlushable = flushable;
		fMaxEntries = maxEntries;
		fExpireAfterAccessMillis = expireAfterAccessMillis;
		fExpireAfterWriteMillis = expireAfterWriteMillis;
	}

	public boolean isRemote()
	{
		return fRemote;
	}

	public boolean isReplicateViaCopy()
	{
		return fReplicateViaCopy;
	}

	public boolean isReplicateAsynchronously()
	{
		return fReplicateAsynchronously;
	}

	public boolean isFlushable()
	{
		return fFlushable;
	}

	public Integer getMaxEntries()
	{
		return fMaxEntries;
	}

	public Long getExpireAfterAccess()
	{
		return fExpireAfterAccessMillis;
	}

	public Long getExpireAfterWrite()
	{
		return fExpireAfterWriteMillis;
	}
}
