/* Host stand-in (stubs/): Jira's LicenseCheck; only the members this plug-in calls. */
package com.atlassian.jira.license;

import com.atlassian.jira.user.ApplicationUser;

public interface LicenseCheck
{
	Result evaluateWithUser(ApplicationUser user);

	interface Result
	{
		boolean isPass();
	}
}
