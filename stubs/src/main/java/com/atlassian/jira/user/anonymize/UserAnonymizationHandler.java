/* Host stand-in (stubs/): Jira's UserAnonymizationHandler, a plug-in's part in user anonymization that anonymizes a user's data; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import java.util.Collection;

import com.atlassian.jira.bc.ServiceResult;

public interface UserAnonymizationHandler
{
	Collection<AffectedEntity> getAffectedEntities(UserAnonymizationParameter parameter);

	ServiceResult update(UserAnonymizationParameter parameter);

	int getNumberOfTasks(UserAnonymizationParameter parameter);
}
