/* Host stand-in (stubs/): Jira's ProjectPermissions; only the members this plug-in calls. */
package com.atlassian.jira.permission;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;

public final class ProjectPermissions
{
	public static final ProjectPermissionKey ADD_COMMENTS = new ProjectPermissionKey("ADD_COMMENTS");

	public static final ProjectPermissionKey ADMINISTER_PROJECTS = new ProjectPermissionKey("ADMINISTER_PROJECTS");

	public static final ProjectPermissionKey ASSIGNABLE_USER = new ProjectPermissionKey("ASSIGNABLE_USER");

	public static final ProjectPermissionKey BROWSE_PROJECTS = new ProjectPermissionKey("BROWSE_PROJECTS");

	public static final ProjectPermissionKey CREATE_ATTACHMENTS = new ProjectPermissionKey("CREATE_ATTACHMENTS");

	public static final ProjectPermissionKey CREATE_ISSUES = new ProjectPermissionKey("CREATE_ISSUES");

	public static final ProjectPermissionKey EDIT_ALL_COMMENTS = new ProjectPermissionKey("EDIT_ALL_COMMENTS");

	public static final ProjectPermissionKey EDIT_ISSUES = new ProjectPermissionKey("EDIT_ISSUES");

	public static final ProjectPermissionKey EDIT_OWN_COMMENTS = new ProjectPermissionKey("EDIT_OWN_COMMENTS");

	public static final ProjectPermissionKey LINK_ISSUES = new ProjectPermissionKey("LINK_ISSUES");

	public static final ProjectPermissionKey MANAGE_WATCHERS = new ProjectPermissionKey("MANAGE_WATCHERS");

	public static final ProjectPermissionKey MOVE_ISSUES = new ProjectPermissionKey("MOVE_ISSUES");

	public static final ProjectPermissionKey SET_ISSUE_SECURITY = new ProjectPermissionKey("SET_ISSUE_SECURITY");

	/**
	 * Only these thirteen system project permissions are listed, so a lookup of other Jira system
	 * permissions, such as DELETE_ISSUES or RESOLVE_ISSUES, gives null in this stub, unlike Jira,
	 * which returns their keys.
	 */
	private static final ProjectPermissionKey[] ALL = {ADD_COMMENTS, ADMINISTER_PROJECTS, ASSIGNABLE_USER, BROWSE_PROJECTS,
			CREATE_ATTACHMENTS, CREATE_ISSUES, EDIT_ALL_COMMENTS, EDIT_ISSUES, EDIT_OWN_COMMENTS, LINK_ISSUES, MANAGE_WATCHERS,
			MOVE_ISSUES, SET_ISSUE_SECURITY};

	private ProjectPermissions()
	{
	}

	/** The system permission whose key equals the short name, ignoring case; null when there is none. */
	public static ProjectPermissionKey systemProjectPermissionKeyByShortName(String shortName)
	{
		for (ProjectPermissionKey key : ALL)
		{
			if (key.toString().equalsIgnoreCase(shortName))
			{
				return key;
			}
		}
		return null;
	}
}
