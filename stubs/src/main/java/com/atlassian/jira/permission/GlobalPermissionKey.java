/* Host stand-in (stubs/): Jira's GlobalPermissionKey; only the members this plug-in calls. */
package com.atlassian.jira.permission;

public final class GlobalPermissionKey
{
	public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");

	public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");

	public static final GlobalPermissionKey USE = new GlobalPermissionKey("USE");

	private final String key;

	private GlobalPermissionKey(String key)
	{
		this.key = key;
	}

	@Override
	public String toString()
	{
		return key;
	}
}
