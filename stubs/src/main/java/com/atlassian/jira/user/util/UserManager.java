/* Host stand-in (stubs/): Jira's UserManager, the host's users by key and by name; only the members this plug-in calls. */
package com.atlassian.jira.user.util;

import java.util.Optional;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

public interface UserManager
{
	ApplicationUser getUserByKey(String userKey);

	ApplicationUser getUserByName(String userName);

	Optional<ApplicationUser> getUserById(Long id);

	int getTotalUserCount();

	Group getGroup(String groupName);

	String generateRandomPassword();

	Optional<Directory> getDefaultCreateDirectory();

	java.util.Collection<ApplicationUser> getAllApplicationUsers();
}
