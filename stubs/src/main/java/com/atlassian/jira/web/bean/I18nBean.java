/* Host stand-in (stubs/): Jira's I18nBean; only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

public class I18nBean implements com.atlassian.jira.util.I18nHelper
{
	private final java.util.Locale fLocale;

	public I18nBean(java.util.Locale locale)
	{
		fLocale = locale;
	}

	private com.atlassian.jira.util.I18nHelper getHelper()
	{
		return com.atlassian.jira.component.ComponentAccessor.getComponent(com.atlassian.jira.util.I18nHelper.BeanFactory.class).getInstance(fLocale);
	}

	@Override
	public java.util.Locale getLocale()
	{
		return fLocale;
	}

	@Override
	public String getText(String key)
	{
		return getHelper().getText(key);
	}

	@Override
	public String getText(String key, Object... parameters)
	{
		return getHelper().getText(key, parameters);
	}
}
