/* Host stand-in (stubs/): Jira's LabelService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.label;

import java.util.Set;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;

public interface LabelService
{
	AddLabelValidationResult validateAddLabel(ApplicationUser user, Long issueId, String label);

	AddLabelValidationResult validateAddLabel(ApplicationUser user, Long issueId, Long customFieldId, String label);

	LabelsResult addLabel(ApplicationUser user, AddLabelValidationResult result, boolean sendNotification);

	interface AddLabelValidationResult extends ServiceResult
	{
	}

	interface LabelsResult extends ServiceResult
	{
		Set<Label> getLabels();
	}
}
