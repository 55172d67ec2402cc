/* Host stand-in (stubs/): Jira's AvatarService; only the members this plug-in calls. */
package com.atlassian.jira.avatar;

import java.net.URI;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.project.Project;

public interface AvatarService
{

	URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

	java.net.URI getAvatarURL(com.atlassian.jira.user.ApplicationUser remoteUser, com.atlassian.jira.user.ApplicationUser avatarUser, Avatar.Size size) throws AvatarsDisabledException;

	URI getProjectAvatarURL(Project project, Avatar.Size size);
}
