/* Host stand-in (stubs/): Jira's CacheObject; only the members this plug-in calls. */
package com.atlassian.jira.util.map;

public class CacheObject<T> implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final T fValue;

	public CacheObject(T value)
	{
		fValue = value;
	}

	public static <T> CacheObject<T> wrap(T value)
	{
		return new CacheObject<T>(value);
	}

	/**
	 * An entry that holds no value, so a miss can be cached.
	 */
	public static <T> CacheObject<T> NULL()
	{
		return new CacheObject<T>(null);
	}

	public T getValue()
	{
		return fValue;
	}

	public boolean hasValue()
	{
		return fValue != null;
	}
}
