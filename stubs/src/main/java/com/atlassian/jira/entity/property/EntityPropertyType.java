/* Host stand-in (stubs/): Jira's EntityPropertyType; only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

/** A kind of entity that carries properties, named as the properties table names it. */
public final class EntityPropertyType
{
	public static final EntityPropertyType ISSUE_PROPERTY = new EntityPropertyType("IssueProperty");

	private final String dbEntityName;

	private EntityPropertyType(String dbEntityName)
	{
		this.dbEntityName = dbEntityName;
	}

	public String getDbEntityName()
	{
		return dbEntityName;
	}
}
