/* Host stand-in (stubs/): Jira's SecurityTypeManager; only the members this plug-in calls. */
package com.atlassian.jira.security;

public interface SecurityTypeManager
{
}
