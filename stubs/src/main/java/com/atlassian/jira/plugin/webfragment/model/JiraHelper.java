/* Host stand-in (stubs/): Jira's JiraHelper; only the members this plug-in calls. */
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.project.Project;

public class JiraHelper
{
	private final HttpServletRequest request;

	private final Project project;

	private final Map<String, Object> params;

	public JiraHelper(HttpServletRequest request, Project project, Map<String, Object> params)
	{
		this.request = request;
		this.project = project;
		this.params = params;
	}

	public Project getProject()
	{
		return project;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public Map<String, Object> getContextParams()
	{
		return params;
	}
}
