/* Host stand-in (stubs/): Jira's Scheme; only the members this plug-in calls. */
package com.atlassian.jira.scheme;

public interface Scheme
{

	String getName();

	Long getId();

	java.util.Collection<SchemeEntity> getEntities();

	java.util.List<SchemeEntity> getEntitiesByType(Object entityTypeId);
}
