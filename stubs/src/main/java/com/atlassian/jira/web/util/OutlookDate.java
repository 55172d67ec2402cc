/* Host stand-in (stubs/): Jira's OutlookDate; only the members this plug-in calls. */
package com.atlassian.jira.web.util;

public class OutlookDate
{
	private final com.atlassian.jira.config.properties.ApplicationProperties fApplicationProperties;

	public OutlookDate(java.util.Locale locale, com.atlassian.jira.config.properties.ApplicationProperties applicationProperties,
			com.atlassian.jira.util.I18nHelper.BeanFactory beanFactory, com.atlassian.jira.datetime.DateTimeFormatterFactory dateTimeFormatterFactory)
	{
		fApplicationProperties = applicationProperties;
	}
}
