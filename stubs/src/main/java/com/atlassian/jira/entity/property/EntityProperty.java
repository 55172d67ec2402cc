/* Host stand-in (stubs/): Jira's EntityProperty; only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

public interface EntityProperty
{
	String getKey();

	/** The property's value, as JSON. */
	String getValue();
}
