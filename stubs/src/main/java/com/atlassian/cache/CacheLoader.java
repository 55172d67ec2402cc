/* Host stand-in (stubs/): the cache library's CacheLoader; only the members this plug-in calls. */
package com.atlassian.cache;

public interface CacheLoader<K, V>
{
	V load(K key);
}
