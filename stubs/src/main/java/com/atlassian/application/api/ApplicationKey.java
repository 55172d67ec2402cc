/* Host stand-in (stubs/): the Atlassian platform's ApplicationKey; only the members this plug-in calls. */
package com.atlassian.application.api;

public final class ApplicationKey
{
	private final String fKey;

	public ApplicationKey(String key)
	{
		fKey = key;
	}

	public String value()
	{
		return fKey;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ApplicationKey && fKey.equals(((ApplicationKey) o).fKey);
	}

	@Override
	public int hashCode()
	{
		return fKey.hashCode();
	}

	@Override
	public String toString()
	{
		return fKey;
	}
}
