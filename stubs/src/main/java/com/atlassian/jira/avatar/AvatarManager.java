/* Host stand-in (stubs/): Jira's AvatarManager; only the members this plug-in calls. */
package com.atlassian.jira.avatar;

import com.atlassian.jira.icon.IconType;

public interface AvatarManager
{
	Long getDefaultAvatarId(IconType iconType);
}
