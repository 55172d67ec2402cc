/* Host stand-in (stubs/): Jira's JsonEntityPropertyManager; only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

public interface JsonEntityPropertyManager
{
}
