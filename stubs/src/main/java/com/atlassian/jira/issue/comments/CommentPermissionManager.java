/* Host stand-in (stubs/): Jira's CommentPermissionManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.comments;

public interface CommentPermissionManager
{
	boolean hasBrowsePermission(com.atlassian.jira.user.ApplicationUser user, Comment comment);
}
