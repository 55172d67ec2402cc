/* Host stand-in (stubs/): Jira's IssueLinkTypeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

public interface IssueLinkTypeManager
{
}
