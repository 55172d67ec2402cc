/* Host stand-in (stubs/): Jira's AbstractMultiCFType, the base of custom field types whose value is a collection of single values stored as rows; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

public abstract class AbstractMultiCFType<T> implements CustomFieldType<Collection<T>, T>
{
	protected final CustomFieldValuePersister customFieldValuePersister;

	private String key;
	private String name;
	private String description;

	protected AbstractMultiCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager)
	{
		this.customFieldValuePersister = customFieldValuePersister;
	}

	/** Called by the host with the values of the type's module descriptor. */
	public void init(String key, String name, String description)
	{
		this.key = key;
		this.name = name;
		this.description = description;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	/** The stored values of the field on the issue, converted to the type; null when there are none. */
	@Override
	public Collection<T> getValueFromIssue(CustomField field, Issue issue)
	{
		List<Object> dbValues = customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType());
		if (dbValues == null || dbValues.isEmpty())
		{
			return null;
		}
		List<T> values = new ArrayList<>();
		for (Object dbValue : dbValues)
		{
			values.add(convertDbValueToType(dbValue));
		}
		return values;
	}

	/** The view's parameters; subclasses add their own to these. */
	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem)
	{
		return new HashMap<>();
	}

	protected abstract T convertDbValueToType(Object dbValue);

	protected abstract Object convertTypeToDbValue(T value);

	protected abstract PersistenceFieldType getDatabaseType();

	protected abstract Comparator<T> getTypeComparator();
}
