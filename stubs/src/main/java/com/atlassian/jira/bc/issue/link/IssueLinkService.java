/* Host stand-in (stubs/): Jira's IssueLinkService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.link;

public interface IssueLinkService
{
}
