/* Host stand-in (stubs/): Jira's JiraDurationUtils; only the members this plug-in calls. */
package com.atlassian.jira.util;

public class JiraDurationUtils
{
}
