/* Host stand-in (stubs/): Jira's Permissions; only the members this plug-in calls. */
package com.atlassian.jira.security;

public interface Permissions
{
}
