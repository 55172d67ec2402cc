/* Host stand-in (stubs/): the cache library's Cache; only the members this plug-in calls. */
package com.atlassian.cache;

public interface Cache<K, V>
{
	V get(K key);

	boolean containsKey(K key);

	void put(K key, V value);

	void remove(K key);

	void removeAll();

	java.util.Collection<K> getKeys();
}
