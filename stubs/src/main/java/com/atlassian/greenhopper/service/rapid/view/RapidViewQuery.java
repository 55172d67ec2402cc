/* Host stand-in (stubs/): the agile app's RapidViewQuery; only the members this plug-in calls. */
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.jira.project.Project;

/** Which boards to find: by part of their name, and optionally by project. */
public class RapidViewQuery
{
	private final String partialName;
	private final Project project;

	private RapidViewQuery(Builder builder)
	{
		this.partialName = builder.partialName;
		this.project = builder.project;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public Project getProject()
	{
		return project;
	}

	public static class Builder
	{
		private String partialName;
		private Project project;

		public Builder partialName(String partialName)
		{
			this.partialName = partialName;
			return this;
		}

		public Builder project(Project project)
		{
			this.project = project;
			return this;
		}

		public RapidViewQuery build()
		{
			return new RapidViewQuery(this);
		}
	}
}
