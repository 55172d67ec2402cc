/* Host stand-in (stubs/): Jira's SelectCFType; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface SelectCFType
{
	Options getOptions(FieldConfig fieldConfig, JiraContextNode jiraContextNode);
}
