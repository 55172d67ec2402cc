/* Host stand-in (stubs/): Jira's UserUtil; only the members this plug-in calls. */
package com.atlassian.jira.user.util;

public interface UserUtil
{
}
