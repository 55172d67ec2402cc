/* Host stand-in (stubs/): Jira's IssueSecurityLevelManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

import java.util.Collection;
import java.util.List;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueSecurityLevelManager
{
	java.util.Collection<IssueSecurityLevel> getAllIssueSecurityLevels();

	java.util.Collection<IssueSecurityLevel> getIssueSecurityLevelsByName(String name);

	java.util.List<IssueSecurityLevel> getUsersSecurityLevels(com.atlassian.jira.issue.Issue issue, com.atlassian.jira.user.ApplicationUser user);

	java.util.List<IssueSecurityLevel> getUsersSecurityLevels(com.atlassian.jira.project.Project project, com.atlassian.jira.user.ApplicationUser user);

	Long getDefaultSecurityLevel(com.atlassian.jira.project.Project project);

	IssueSecurityLevel getSecurityLevel(long id);
}
