/* Host stand-in (stubs/): Jira's PermissionSchemeInput, the content of a permission scheme to create; only the members this plug-in calls. */
package com.atlassian.jira.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PermissionSchemeInput
{
	private final String name;
	private final String description;
	/**
	 * Jira's class gives its grants back through getPermissions; this stub keeps them with no
	 * getter, so nothing can read them back.
	 */
	private final Collection<PermissionGrant> permissions;

	private PermissionSchemeInput(String name, String description, Collection<PermissionGrant> permissions)
	{
		this.name = name;
		this.description = description;
		this.permissions = Collections.unmodifiableList(new ArrayList<>(permissions));
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	/** Starts from an existing scheme's name, description and grants. */
	public static class Builder
	{
		private String name;
		private String description;
		private Collection<PermissionGrant> permissions;

		public Builder(PermissionScheme scheme)
		{
			this.name = scheme.getName();
			this.description = scheme.getDescription();
			this.permissions = scheme.getPermissions();
		}

		public Builder setName(String name)
		{
			this.name = name;
			return this;
		}

		public Builder setDescription(String description)
		{
			this.description = description;
			return this;
		}

		public Builder setOriginalPermissions(Collection<PermissionGrant> permissions)
		{
			this.permissions = permissions;
			return this;
		}

		public PermissionSchemeInput build()
		{
			return new PermissionSchemeInput(name, description, permissions);
		}
	}
}
