/* Host stand-in (stubs/): Jira's ChangeItemBean, one changed field in an issue's change history; only the members this plug-in calls. */
package com.atlassian.jira.issue.history;

public class ChangeItemBean
{
	/** The field type of a system field. */
	public static final String STATIC_FIELD = "jira";
	/** The field type of a custom field. */
	public static final String CUSTOM_FIELD = "custom";

	private final String fieldType;
	private final String field;
	private final String from;
	private final String to;
	private final String toString;

	public ChangeItemBean(String fieldType, String field, String from, String to)
	{
		this(fieldType, field, from, from, to, to);
	}

	public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString)
	{
		this.fieldType = fieldType;
		this.field = field;
		this.from = from;
		this.to = to;
		this.toString = toString;
	}

	public String getFieldType()
	{
		return fieldType;
	}

	public String getField()
	{
		return field;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	public String getToString()
	{
		return toString;
	}
}
