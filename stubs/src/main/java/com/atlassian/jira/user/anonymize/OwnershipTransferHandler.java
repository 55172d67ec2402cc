/* Host stand-in (stubs/): Jira's OwnershipTransferHandler, a plug-in's part in user anonymization that transfers a leaving user's ownership to another user; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import java.util.Collection;

import com.atlassian.jira.bc.ServiceResult;

public interface OwnershipTransferHandler
{
	Collection<AffectedEntity> getAffectedEntities(OwnershipTransferParameter parameter);

	ServiceResult update(OwnershipTransferParameter parameter);

	int getNumberOfTasks(OwnershipTransferParameter parameter);
}
