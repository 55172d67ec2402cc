/* Host stand-in (stubs/): Jira's OutlookDate; only the members this plug-in calls. */
package com.atlassian.jira.web.util;

public class OutlookDate
{
}
