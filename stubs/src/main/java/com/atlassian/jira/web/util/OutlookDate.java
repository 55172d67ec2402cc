/* Host stand-in (stubs/): Jira's OutlookDate; only the members this plug-in calls. */
package com.atlassian.jira.web.util;

public class OutlookDate
{
	private final java.util.Locale fLocale;
	private final com.atlassian.jira.config.properties.ApplicationProperties fApplicationProperties;
	private final com.atlassian.jira.util.I18nHelper.BeanFactory fBeanFactory;
	private final com.atlassian.jira.datetime.DateTimeFormatterFactory fDateTimeFormatterFactory;

	public OutlookDate(java.util.Locale locale, com.atlassian.jira.config.properties.ApplicationProperties applicationProperties,
			com.atlassian.jira.util.I18nHelper.BeanFactory beanFactory, com.atlassian.jira.datetime.DateTimeFormatterFactory dateTimeFormatterFactory)
	{
		fLocale = locale;
		fApplicationProperties = applicationProperties;
		fBeanFactory = beanFactory;
		fDateTimeFormatterFactory = dateTimeFormatterFactory;
	}
}
