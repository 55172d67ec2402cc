/* Host stand-in (stubs/): Jira's ProjectPermissionKey; only the members this plug-in calls. */
package com.atlassian.jira.security.plugin;

public class ProjectPermissionKey
{
	private final String key;

	public ProjectPermissionKey(String key)
	{
		this.key = key;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ProjectPermissionKey && key.equals(((ProjectPermissionKey) other).key);
	}

	@Override
	public int hashCode()
	{
		return key.hashCode();
	}

	@Override
	public String toString()
	{
		return key;
	}

	public String permissionKey()
	{
		return key;
	}
}
