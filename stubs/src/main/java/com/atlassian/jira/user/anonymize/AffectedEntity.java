/* Host stand-in (stubs/): Jira's AffectedEntity, what a plug-in reports that a user anonymization will change; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

public class AffectedEntity
{
	/**
	 * Jira's AffectedEntity lets callers read these fields back through getters, but this stub has
	 * no getters, so nothing can read them.
	 */
	private final AffectedEntityType type;
	private final String descriptionKey;
	private final Long numberOfOccurrences;
	private final AffectedEntityLink link;

	private AffectedEntity(Builder builder)
	{
		this.type = builder.type;
		this.descriptionKey = builder.descriptionKey;
		this.numberOfOccurrences = builder.numberOfOccurrences;
		this.link = builder.link;
	}

	public static Builder newBuilder(AffectedEntityType type)
	{
		return new Builder(type);
	}

	public static class Builder
	{
		private final AffectedEntityType type;
		private String descriptionKey;
		private Long numberOfOccurrences;
		private AffectedEntityLink link;

		private Builder(AffectedEntityType type)
		{
			this.type = type;
		}

		public Builder descriptionKey(String descriptionKey)
		{
			this.descriptionKey = descriptionKey;
			return this;
		}

		public Builder numberOfOccurrences(Long numberOfOccurrences)
		{
			this.numberOfOccurrences = numberOfOccurrences;
			return this;
		}

		public Builder link(AffectedEntityLink link)
		{
			this.link = link;
			return this;
		}

		public AffectedEntity build()
		{
			return new AffectedEntity(this);
		}
	}
}
