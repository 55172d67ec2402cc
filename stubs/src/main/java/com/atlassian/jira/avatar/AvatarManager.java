/* Host stand-in (stubs/): Jira's AvatarManager; only the members this plug-in calls. */
package com.atlassian.jira.avatar;

public interface AvatarManager
{
}
