/* Host stand-in (stubs/): Jira's CustomFieldDefinition; only the members this plug-in calls. */
package com.atlassian.jira.bc.customfield;

public class CustomFieldDefinition
{
	private final String cfType;

	private final String name;

	private final String description;

	/**
	 * The stub stores this flag and the global flag below but gives no getters for either, unlike
	 * Jira's CustomFieldDefinition, which exposes them as isAllIssueTypes and isGlobal.
	 */
	private final boolean allIssueTypes;

	private final boolean global;

	private CustomFieldDefinition(Builder builder)
	{
		this.cfType = builder.cfType;
		this.name = builder.name;
		this.description = builder.description;
		this.allIssueTypes = builder.allIssueTypes;
		this.global = builder.global;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	/** The key of the field's type. */
	public String getCfType()
	{
		return cfType;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	/** Collects the definition of a custom field to create. */
	public static class Builder
	{
		private String cfType;

		private String name;

		private String description;

		private boolean allIssueTypes;

		private boolean global;

		public Builder cfType(String cfType)
		{
			this.cfType = cfType;
			return this;
		}

		public Builder name(String name)
		{
			this.name = name;
			return this;
		}

		public Builder description(String description)
		{
			this.description = description;
			return this;
		}

		public Builder isAllIssueTypes(boolean allIssueTypes)
		{
			this.allIssueTypes = allIssueTypes;
			return this;
		}

		public Builder isGlobal(boolean global)
		{
			this.global = global;
			return this;
		}

		public CustomFieldDefinition build()
		{
			return new CustomFieldDefinition(this);
		}
	}
}
