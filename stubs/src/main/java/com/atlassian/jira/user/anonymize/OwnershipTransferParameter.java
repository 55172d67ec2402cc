/* Host stand-in (stubs/): Jira's OwnershipTransferParameter, the users of an ownership transfer; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.task.context.Context;

public interface OwnershipTransferParameter
{
	String getCurrentUserKey();

	String getTransferToUserKey();

	Context getContext();
}
