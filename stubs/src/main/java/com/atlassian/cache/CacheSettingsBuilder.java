/* Host stand-in (stubs/): the cache library's CacheSettingsBuilder; only the members this plug-in calls. */
package com.atlassian.cache;

public class CacheSettingsBuilder
{
	private boolean fRemote;
	private boolean fReplicateViaCopy;
	private boolean fReplicateAsynchronously;
	private boolean fFlushable;
	private Integer fMaxEntries;
	private Long fExpireAfterAccessMillis;
	private Long fExpireAfterWriteMillis;

	public CacheSettingsBuilder remote()
	{
		fRemote = true;
		return this;
	}

	public CacheSettingsBuilder replicateViaCopy()
	{
		fReplicateViaCopy = true;
		return this;
	}

	public CacheSettingsBuilder replicateAsynchronously()
	{
		fReplicateAsynchronously = true;
		return this;
	}

	public CacheSettingsBuilder flushable()
	{
		fFlushable = true;
		return this;
	}

	public CacheSettingsBuilder maxEntries(int maxEntries)
	{
		fMaxEntries = maxEntries;
		return this;
	}

	public CacheSettingsBuilder expireAfterAccess(long duration, java.util.concurrent.TimeUnit unit)
	{
		fExpireAfterAccessMillis = unit.toMillis(duration);
		return this;
	}

	public CacheSettingsBuilder expireAfterWrite(long duration, java.util.concurrent.TimeUnit unit)
	{
		fExpireAfterWriteMillis = unit.toMillis(duration);
		return this;
	}

	public CacheSettings build()
	{
		// remote, replicateViaCopy, replicateAsynchronously and flushable are passed on, but this
		// stub's CacheSettings drops them, unlike the library's CacheSettings, which keeps them.
		return new CacheSettings(fRemote, fReplicateViaCopy, fReplicateAsynchronously, fFlushable, fMaxEntries, fExpireAfterAccessMillis,
				fExpireAfterWriteMillis);
	}
}
