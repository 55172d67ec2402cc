/* Host stand-in (stubs/): Jira's ProjectTemplateKey, the key of a project template; only the members this plug-in calls. */
package com.atlassian.jira.project.template;

public final class ProjectTemplateKey
{
	private final String key;

	public ProjectTemplateKey(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
