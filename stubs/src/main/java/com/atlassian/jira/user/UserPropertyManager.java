/* Host stand-in (stubs/): Jira's UserPropertyManager; only the members this plug-in calls. */
package com.atlassian.jira.user;

public interface UserPropertyManager
{
}
