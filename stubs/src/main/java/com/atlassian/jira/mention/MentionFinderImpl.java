/* Host stand-in (stubs/): Jira's MentionFinderImpl; only the members this plug-in calls. */
package com.atlassian.jira.mention;

public interface MentionFinderImpl
{
}
