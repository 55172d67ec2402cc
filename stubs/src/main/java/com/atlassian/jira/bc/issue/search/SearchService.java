/* Host stand-in (stubs/): Jira's SearchService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.search;

public interface SearchService
{
}
