/* Host stand-in (stubs/): Jira's TemplateSources, factories of template sources; only the members this plug-in calls. */
package com.atlassian.jira.template;

public class TemplateSources
{
	private TemplateSources()
	{
	}

	public static TemplateSource file(String path)
	{
		return new TemplateSource.File(path);
	}
}
