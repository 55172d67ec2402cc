/* Host stand-in (stubs/): Jira's TextSearcher; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.searchers;

public interface TextSearcher
{
}
