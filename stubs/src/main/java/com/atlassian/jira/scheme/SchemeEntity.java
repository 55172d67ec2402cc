/* Host stand-in (stubs/): Jira's SchemeEntity; only the members this plug-in calls. */
package com.atlassian.jira.scheme;

public class SchemeEntity
{
	private Long fId;
	private final String fType;
	private final String fParameter;
	private final Object fEntityTypeId;

	public SchemeEntity(String type, Object entityTypeId)
	{
		this(null, type, null, entityTypeId);
	}

	public SchemeEntity(Long id, String type, String parameter, Object entityTypeId)
	{
		fId = id;
		fType = type;
		fParameter = parameter;
		fEntityTypeId = entityTypeId;
	}

	public Long getId()
	{
		return fId;
	}

	public String getType()
	{
		return fType;
	}

	public String getParameter()
	{
		return fParameter;
	}

	/** What the entity is for: the event type id of a notification, the permission of a permission grant. */
	public Object getEntityTypeId()
	{
		return fEntityTypeId;
	}
}
