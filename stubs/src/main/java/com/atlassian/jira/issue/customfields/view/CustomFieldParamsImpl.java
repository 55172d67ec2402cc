/* Host stand-in (stubs/): Jira's CustomFieldParamsImpl; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.view;

public class CustomFieldParamsImpl
{
}
