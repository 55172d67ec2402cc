/* Host stand-in (stubs/): Jira's ProjectTypeKey; only the members this plug-in calls. */
package com.atlassian.jira.project.type;

public final class ProjectTypeKey
{
	private final String fKey;

	public ProjectTypeKey(String key)
	{
		fKey = key;
	}

	public String getKey()
	{
		return fKey;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ProjectTypeKey && fKey.equals(((ProjectTypeKey) o).fKey);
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
