/* Host stand-in (stubs/): Jira's ModifiedValue; only the members this plug-in calls. */
package com.atlassian.jira.issue;

public class ModifiedValue
{
}
