/* Host stand-in (stubs/): Jira's CustomFieldType, the kind of a custom field: how its values are read from strings and forms and shown; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields;

import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;

/**
 * @param <T> the type of a field's whole value
 * @param <S> the type of one of its single values
 */
public interface CustomFieldType<T, S>
{
	String getKey();

	String getName();

	String getDescription();

	/** The field's value on an issue, or null when it has none. */
	T getValueFromIssue(CustomField field, Issue issue);

	S getSingularObjectFromString(String string);

	String getStringFromSingularObject(S singularObject);

	T getValueFromCustomFieldParams(CustomFieldParams parameters);

	Object getStringValueFromCustomFieldParams(CustomFieldParams parameters);

	void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config);

	Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);
}
