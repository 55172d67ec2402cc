/* Host stand-in (stubs/): Jira's UserEventDispatcher; only the members this plug-in calls. */
package com.atlassian.jira.event.user;

public class UserEventDispatcher
{
}
