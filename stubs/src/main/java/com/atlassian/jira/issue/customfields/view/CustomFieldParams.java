/* Host stand-in (stubs/): Jira's CustomFieldParams, the values a form sent for a custom field; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.view;

import java.util.Collection;

public interface CustomFieldParams
{
	/** The values sent under the field's own name (no sub-key). */
	Collection<String> getValuesForNullKey();
}
