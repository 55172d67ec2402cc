/* Host stand-in (stubs/): Jira's IssueTypeManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

import java.util.Collection;
import com.atlassian.jira.issue.issuetype.IssueType;

public interface IssueTypeManager
{

	Collection<IssueType> getIssueTypes();
}
