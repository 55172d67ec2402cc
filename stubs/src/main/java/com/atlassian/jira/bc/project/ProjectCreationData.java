/* Host stand-in (stubs/): Jira's ProjectCreationData, the details of a project to create; only the members this plug-in calls. */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.user.ApplicationUser;

public class ProjectCreationData
{
	private final String name;
	private final String key;
	private final String description;
	private final ApplicationUser lead;
	private final String projectTemplateKey;
	private final Long assigneeType;

	private ProjectCreationData(Builder builder)
	{
		this.name = builder.name;
		this.key = builder.key;
		this.description = builder.description;
		this.lead = builder.lead;
		this.projectTemplateKey = builder.projectTemplateKey;
		this.assigneeType = builder.assigneeType;
	}

	public String getName()
	{
		return name;
	}

	public String getKey()
	{
		return key;
	}

	public String getDescription()
	{
		return description;
	}

	public ApplicationUser getLead()
	{
		return lead;
	}

	public String getProjectTemplateKey()
	{
		return projectTemplateKey;
	}

	public Long getAssigneeType()
	{
		return assigneeType;
	}

	public static class Builder
	{
		private String name;
		private String key;
		private String description;
		private ApplicationUser lead;
		private String projectTemplateKey;
		private Long assigneeType;

		public Builder withName(String name)
		{
			this.name = name;
			return this;
		}

		public Builder withKey(String key)
		{
			this.key = key;
			return this;
		}

		public Builder withDescription(String description)
		{
			this.description = description;
			return this;
		}

		public Builder withLead(ApplicationUser lead)
		{
			this.lead = lead;
			return this;
		}

		public Builder withProjectTemplateKey(String projectTemplateKey)
		{
			this.projectTemplateKey = projectTemplateKey;
			return this;
		}

		public Builder withAssigneeType(Long assigneeType)
		{
			this.assigneeType = assigneeType;
			return this;
		}

		public ProjectCreationData build()
		{
			return new ProjectCreationData(this);
		}
	}
}
