/* Host stand-in (stubs/): Jira's TemplateIssueFactory; only the members this plug-in calls. */
package com.atlassian.jira.mail;

import com.atlassian.jira.issue.Issue;

public interface TemplateIssueFactory
{

	TemplateIssue getTemplateIssue(Issue issue);
}
