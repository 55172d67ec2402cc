/* Host stand-in (stubs/): Jira's EntityPropertyService; only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

public interface EntityPropertyService
{
}
