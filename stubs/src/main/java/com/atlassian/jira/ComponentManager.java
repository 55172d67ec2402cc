/* Host stand-in (stubs/): Jira's ComponentManager; only the members this plug-in calls. */
package com.atlassian.jira;

public class ComponentManager
{
}
