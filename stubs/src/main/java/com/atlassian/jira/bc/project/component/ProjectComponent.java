/* Host stand-in (stubs/): Jira's ProjectComponent; only the members this plug-in calls. */
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.user.ApplicationUser;

public interface ProjectComponent
{
	Long getId();

	String getName();

	/** The lead's user key. */
	String getLead();

	ApplicationUser getComponentLead();

	long getAssigneeType();
}
