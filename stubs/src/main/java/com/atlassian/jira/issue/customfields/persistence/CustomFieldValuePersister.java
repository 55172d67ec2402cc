/* Host stand-in (stubs/): Jira's CustomFieldValuePersister, the store of custom field values by issue; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.persistence;

import java.util.List;

import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldValuePersister
{
	/** The values stored for the field on the issue, in the given column type. */
	List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type);
}
