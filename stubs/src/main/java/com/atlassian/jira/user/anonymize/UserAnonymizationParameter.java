/* Host stand-in (stubs/): Jira's UserAnonymizationParameter, the user being anonymized; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.task.context.Context;

public interface UserAnonymizationParameter
{
	String getUserKey();

	Context getContext();
}
