/* Host stand-in (stubs/): Jira's TimeZoneManager; only the members this plug-in calls. */
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public interface TimeZoneManager
{

	TimeZone getLoggedInUserTimeZone();
}
