/* Host stand-in (stubs/): Jira's IssueLevelSecurities; only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

public class IssueLevelSecurities
{
}
