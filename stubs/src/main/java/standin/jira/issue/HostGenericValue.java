/* Stand-in host (stubs/): a row of the stand-in Jira's entity store as OfBiz hands it out: an entity name, its fields, and its related rows by relation name. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public class HostGenericValue implements GenericValue
{
	private final String fEntityName;
	private final Map<String, Object> fFields = new LinkedHashMap<>();
	private final Map<String, List<GenericValue>> fRelated = new LinkedHashMap<>();

	public HostGenericValue(String entityName)
	{
		fEntityName = entityName;
	}

	public String getEntityName()
	{
		return fEntityName;
	}

	public HostGenericValue set(String fieldName, Object value)
	{
		fFields.put(fieldName, value);
		return this;
	}

	/** Adds a row to those of the relation. */
	public HostGenericValue addRelated(String relationName, GenericValue related)
	{
		fRelated.computeIfAbsent(relationName, name -> new ArrayList<>()).add(related);
		return this;
	}

	/** Whether every given field holds the given value (compared as text). */
	public boolean matches(Map<String, ?> fields)
	{
		for (Map.Entry<String, ?> field : fields.entrySet())
		{
			Object value = fFields.get(field.getKey());
			if (value == null ? field.getValue() != null : field.getValue() == null || !String.valueOf(value).equals(String.valueOf(field.getValue())))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public String getString(String fieldName)
	{
		Object value = fFields.get(fieldName);
		return value != null ? String.valueOf(value) : null;
	}

	@Override
	public Long getLong(String fieldName)
	{
		Object value = fFields.get(fieldName);
		return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(String.valueOf(value));
	}

	@Override
	public Object get(String fieldName)
	{
		return fFields.get(fieldName);
	}

	@Override
	public List<GenericValue> getRelated(String relationName)
	{
		return new ArrayList<>(fRelated.getOrDefault(relationName, new ArrayList<>()));
	}

	@Override
	public String toString()
	{
		return "[GenericEntity:" + fEntityName + "]" + fFields;
	}
}
