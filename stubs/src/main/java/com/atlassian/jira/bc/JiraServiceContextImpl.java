/* Host stand-in (stubs/): Jira's JiraServiceContextImpl; only the members this plug-in calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/** The user a service call acts as and the collection its errors go to. */
public class JiraServiceContextImpl implements JiraServiceContext
{
	private final ApplicationUser user;
	private final ErrorCollection errorCollection;

	public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection)
	{
		this.user = user;
		this.errorCollection = errorCollection;
	}

	public ApplicationUser getLoggedInApplicationUser()
	{
		return user;
	}

	public ErrorCollection getErrorCollection()
	{
		return errorCollection;
	}
}
