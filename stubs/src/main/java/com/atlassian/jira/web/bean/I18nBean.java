/* Host stand-in (stubs/): Jira's I18nBean; only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

public class I18nBean
{
}
