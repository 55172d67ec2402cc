/* Host stand-in (stubs/): Jira's PagerFilter; only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

public class PagerFilter
{
}
