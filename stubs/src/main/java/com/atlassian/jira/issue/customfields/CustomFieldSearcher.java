/* Host stand-in (stubs/): Jira's CustomFieldSearcher; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields;

public interface CustomFieldSearcher
{
}
