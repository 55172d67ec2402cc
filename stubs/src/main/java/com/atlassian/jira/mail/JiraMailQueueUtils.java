/* Host stand-in (stubs/): Jira's JiraMailQueueUtils; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public class JiraMailQueueUtils
{
}
