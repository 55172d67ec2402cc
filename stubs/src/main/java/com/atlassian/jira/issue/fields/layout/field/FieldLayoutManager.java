/* Host stand-in (stubs/): Jira's FieldLayoutManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.issue.Issue;

public interface FieldLayoutManager
{
	FieldLayout getFieldLayout(Project project, String issueTypeId);

	FieldLayout getFieldLayout(Issue issue);
}
