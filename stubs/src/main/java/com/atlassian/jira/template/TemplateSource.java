/* Host stand-in (stubs/): Jira's TemplateSource, where a template to render comes from; only the members this plug-in calls. */
package com.atlassian.jira.template;

public interface TemplateSource
{
	/** A template file on the class path. */
	final class File implements TemplateSource
	{
		private final String path;

		public File(String path)
		{
			this.path = path;
		}

		public String getPath()
		{
			return path;
		}
	}
}
