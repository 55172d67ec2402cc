/* Host stand-in (stubs/): Jira's IconType, the kind of thing an avatar icon belongs to; only the members this plug-in calls. */
package com.atlassian.jira.icon;

public final class IconType
{
	public static final IconType ISSUE_TYPE_ICON_TYPE = new IconType("issuetype");

	private final String key;

	private IconType(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
