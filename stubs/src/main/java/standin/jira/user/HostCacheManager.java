/*
 * Stand-in host (stubs/): the cache library's CacheManager and Cache: named in-memory caches, one per name, that load a
 * missing value through their loader, hold at most their settings' number of entries (the least recently used go
 * first) and drop entries past their expiry after access or after write.
 */
package standin.jira.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

public class HostCacheManager implements CacheManager
{
	private final Map<String, HostCache<?, ?>> fCaches = new ConcurrentHashMap<>();

	/** The cache of this name, made with the loader and settings when it is first asked for. */
	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings)
	{
		return (Cache<K, V>) fCaches.computeIfAbsent(name, key -> new HostCache<>(loader, settings));
	}

	private static final class HostCache<K, V> implements Cache<K, V>
	{
		private final CacheLoader<K, V> fLoader;
		private final int fMaxEntries;
		private final long fExpireAfterAccess;
		private final long fExpireAfterWrite;
		/** The entries, least recently used first. */
		private final LinkedHashMap<K, Entry<V>> fEntries = new LinkedHashMap<>(16, 0.75f, true);

		HostCache(CacheLoader<K, V> loader, CacheSettings settings)
		{
			fLoader = loader;
			fMaxEntries = settings == null || settings.getMaxEntries() == null ? 0 : settings.getMaxEntries();
			fExpireAfterAccess = settings == null || settings.getExpireAfterAccess() == null ? 0 : settings.getExpireAfterAccess();
			fExpireAfterWrite = settings == null || settings.getExpireAfterWrite() == null ? 0 : settings.getExpireAfterWrite();
		}

		private boolean isExpired(Entry<V> entry, long now)
		{
			return fExpireAfterAccess > 0 && now - entry.fAccessed >= fExpireAfterAccess
					|| fExpireAfterWrite > 0 && now - entry.fWritten >= fExpireAfterWrite;
		}

		private void removeExpired()
		{
			long now = System.currentTimeMillis();
			fEntries.values().removeIf(entry -> isExpired(entry, now));
		}

		/** The value held, or the loader's (kept when not null). */
		@Override
		public synchronized V get(K key)
		{
			removeExpired();
			Entry<V> entry = fEntries.get(key);
			if (entry != null)
			{
				entry.fAccessed = System.currentTimeMillis();
				return entry.fValue;
			}
			V value = fLoader == null ? null : fLoader.load(key);
			if (value != null)
			{
				put(key, value);
			}
			return value;
		}

		@Override
		public synchronized boolean containsKey(K key)
		{
			removeExpired();
			return fEntries.containsKey(key);
		}

		@Override
		public synchronized void put(K key, V value)
		{
			fEntries.put(key, new Entry<>(value));
			Iterator<Entry<V>> leastRecentlyUsed = fEntries.values().iterator();
			while (fMaxEntries > 0 && fEntries.size() > fMaxEntries)
			{
				leastRecentlyUsed.next();
				leastRecentlyUsed.remove();
			}
		}

		@Override
		public synchronized void remove(K key)
		{
			fEntries.remove(key);
		}

		@Override
		public synchronized void removeAll()
		{
			fEntries.clear();
		}

		@Override
		public synchronized Collection<K> getKeys()
		{
			removeExpired();
			return new ArrayList<>(fEntries.keySet());
		}
	}

	private static final class Entry<V>
	{
		private final V fValue;
		private final long fWritten = System.currentTimeMillis();
		private long fAccessed = fWritten;

		Entry(V value)
		{
			fValue = value;
		}
	}
}
