/* Host stand-in (stubs/): Jira's UserPropertyChangeParameter, a user property (such as the user key) changing from one value to another; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.task.context.Context;

public interface UserPropertyChangeParameter
{
	String getOriginal();

	String getTarget();

	Context getContext();
}
