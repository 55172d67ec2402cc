/* Host stand-in (stubs/): Jira's IconType; only the members this plug-in calls. */
package com.atlassian.jira.icon;

public interface IconType
{
}
