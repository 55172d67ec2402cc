/* Host stand-in (stubs/): Jira's UserKeyChangeHandler, a plug-in's part in user anonymization that rewrites data that holds a user key being changed; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import java.util.Collection;

import com.atlassian.jira.bc.ServiceResult;

public interface UserKeyChangeHandler
{
	Collection<AffectedEntity> getAffectedEntities(UserPropertyChangeParameter parameter);

	ServiceResult update(UserPropertyChangeParameter parameter);

	int getNumberOfTasks(UserPropertyChangeParameter parameter);
}
