/* Host stand-in (stubs/): Jira's ServiceUtils; only the members this plug-in calls. */
package com.atlassian.jira.service.util;

public class ServiceUtils
{
}
