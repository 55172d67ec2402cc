/* Host stand-in (stubs/): Jira's UserService; only the members this plug-in calls. */
package com.atlassian.jira.bc.user;

public interface UserService
{
}
