/* Host stand-in (stubs/): Jira's RemoteIssueLinkService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.link;

public interface RemoteIssueLinkService
{
}
