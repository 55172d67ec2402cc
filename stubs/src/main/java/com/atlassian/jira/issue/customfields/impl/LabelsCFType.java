/* Host stand-in (stubs/): Jira's LabelsCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import java.util.Set;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;

public interface LabelsCFType
{
	Set<Label> getValueFromIssue(CustomField field, Issue issue);
}
