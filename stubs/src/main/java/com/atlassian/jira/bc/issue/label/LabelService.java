/* Host stand-in (stubs/): Jira's LabelService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.label;

public interface LabelService
{
}
