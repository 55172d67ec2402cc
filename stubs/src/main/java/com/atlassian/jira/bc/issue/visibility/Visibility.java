/* Host stand-in (stubs/): Jira's Visibility; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.visibility;

public interface Visibility
{
}
