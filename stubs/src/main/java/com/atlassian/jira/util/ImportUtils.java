/* Host stand-in (stubs/): Jira's ImportUtils; only the members this plug-in calls. */
package com.atlassian.jira.util;

public class ImportUtils
{
}
