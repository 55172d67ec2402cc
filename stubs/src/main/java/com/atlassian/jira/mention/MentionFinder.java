/* Host stand-in (stubs/): Jira's MentionFinder; only the members this plug-in calls. */
package com.atlassian.jira.mention;

public interface MentionFinder
{
}
