/* Host stand-in (stubs/): Jira's FieldVisibilityBean; only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

public class FieldVisibilityBean
{
}
