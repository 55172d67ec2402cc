/* Host stand-in (stubs/): Jira's TemplateUser; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public class TemplateUser
{
	private final com.atlassian.jira.user.ApplicationUser user;

	private TemplateUser(com.atlassian.jira.user.ApplicationUser user)
	{
		this.user = user;
	}

	/**
	 * The user as templates see it, or null for no user.
	 */
	public static TemplateUser getUser(com.atlassian.jira.user.ApplicationUser user)
	{
		return user != null ? new TemplateUser(user) : null;
	}

	public String getName()
	{
		return user.getName();
	}
}
