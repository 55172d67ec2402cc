/* Host stand-in (stubs/): Jira's Comment; only the members this plug-in calls. */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

public interface Comment
{
	Long getId();

	Issue getIssue();

	String getBody();

	ApplicationUser getAuthorApplicationUser();

	ApplicationUser getUpdateAuthorApplicationUser();

	String getGroupLevel();

	Long getRoleLevelId();

	ProjectRole getRoleLevel();
}
