/* Host stand-in (stubs/): Jira's UserUtils; only the members this plug-in calls. */
package com.atlassian.jira.user;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;

public class UserUtils
{
	private UserUtils()
	{
	}

	public static boolean userExists(String username)
	{
		return getUser(username) != null;
	}

	/** The user of this user name, or null. */
	public static ApplicationUser getUser(String username)
	{
		return username != null ? ComponentAccessor.getUserManager().getUserByName(username) : null;
	}

	/** The first user with this email address (ignoring case), or null. */
	public static ApplicationUser getUserByEmail(String email)
	{
		List<ApplicationUser> users = getUsersByEmail(email);
		return users.isEmpty() ? null : users.get(0);
	}

	/** All users with this email address, ignoring case. */
	public static List<ApplicationUser> getUsersByEmail(String email)
	{
		List<ApplicationUser> users = new ArrayList<>();
		if (email != null)
		{
			for (ApplicationUser user : ComponentAccessor.getUserSearchService().findUsersByEmail(email.trim()))
			{
				users.add(user);
			}
		}
		return users;
	}
}
