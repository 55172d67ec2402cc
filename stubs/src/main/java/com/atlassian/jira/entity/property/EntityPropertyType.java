/* Host stand-in (stubs/): Jira's EntityPropertyType; only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

public interface EntityPropertyType
{
}
