/* Host stand-in (stubs/): Jira's AvatarService; only the members this plug-in calls. */
package com.atlassian.jira.avatar;

import java.net.URI;
import com.atlassian.jira.user.ApplicationUser;

public interface AvatarService
{

	URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);
}
