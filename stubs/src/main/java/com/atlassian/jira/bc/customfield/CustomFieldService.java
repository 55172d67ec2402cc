/* Host stand-in (stubs/): Jira's CustomFieldService; only the members this plug-in calls. */
package com.atlassian.jira.bc.customfield;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

public interface CustomFieldService
{

	ServiceOutcome<CreateValidationResult> validateCreate(ApplicationUser user, CustomFieldDefinition definition);

	ServiceOutcome<CustomField> create(CreateValidationResult validationResult);
}
