/* Host stand-in (stubs/): Jira's CustomFieldManager, the host's custom fields and their types; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.util.Collection;
import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;

public interface CustomFieldManager
{
	CustomField getCustomFieldObject(Long id);

	/** By field id, "customfield_10000". */
	CustomField getCustomFieldObject(String id);

	CustomField getCustomFieldObjectByName(String name);

	Collection<CustomField> getCustomFieldObjectsByName(String name);

	List<CustomField> getCustomFieldObjects();

	List<CustomField> getCustomFieldObjects(Issue issue);

	boolean exists(String id);

	boolean isCustomField(String id);

	List<CustomFieldType<?, ?>> getCustomFieldTypes();

	/** Throws IllegalArgumentException for an unknown type key. */
	CustomFieldType<?, ?> getCustomFieldType(String key);

	List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType<?, ?> type);

	CustomFieldSearcher getDefaultSearcher(CustomFieldType<?, ?> type);

	CustomField createCustomField(String fieldName, String description, CustomFieldType<?, ?> fieldType,
			CustomFieldSearcher customFieldSearcher, List<JiraContextNode> contexts, List<IssueType> issueTypes)
			throws GenericEntityException;
}
