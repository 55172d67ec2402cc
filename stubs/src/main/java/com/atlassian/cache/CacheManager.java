/* Host stand-in (stubs/): the cache library's CacheManager; only the members this plug-in calls. */
package com.atlassian.cache;

public interface CacheManager
{
	<K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
