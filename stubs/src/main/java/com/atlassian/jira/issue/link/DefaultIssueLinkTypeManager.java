/* Host stand-in (stubs/): Jira's DefaultIssueLinkTypeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

public interface DefaultIssueLinkTypeManager extends IssueLinkTypeManager
{
}
