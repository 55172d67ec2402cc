/* Host stand-in (stubs/): Jira's Visibilities, the factory of comment and worklog visibilities; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.visibility;

public class Visibilities
{
	private Visibilities()
	{
	}

	/** Seen by everyone who can see the issue. */
	public static Visibility publicVisibility()
	{
		return new Restriction(null, null);
	}

	/** Seen only by the members of the project role of this id. */
	public static Visibility roleVisibility(Long roleId)
	{
		return new Restriction(null, roleId);
	}

	/** Seen only by the members of the group of this name. */
	public static Visibility groupVisibility(String groupName)
	{
		return new Restriction(groupName, null);
	}

	/** A group restriction when a group is given, else a role restriction when a role id is given, else public. */
	public static Visibility fromGroupAndStrRoleId(String groupLevel, String roleLevelId)
	{
		if (groupLevel != null && !groupLevel.isEmpty())
		{
			return groupVisibility(groupLevel);
		}
		if (roleLevelId != null && !roleLevelId.isEmpty())
		{
			return roleVisibility(Long.valueOf(roleLevelId.trim()));
		}
		return publicVisibility();
	}

	private static final class Restriction implements Visibility
	{
		private final String groupLevel;
		private final Long roleLevelId;

		private Restriction(String groupLevel, Long roleLevelId)
		{
			this.groupLevel = groupLevel;
			this.roleLevelId = roleLevelId;
		}

		@Override
		public String toString()
		{
			return groupLevel != null ? "group:" + groupLevel : roleLevelId != null ? "role:" + roleLevelId : "public";
		}
	}
}
