package com.rentavan.jira.emh.api;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Service Management helper that exposes only whether a user is an agent on one project.
 */
public interface IJEMHJsdApiUtils {
	/**
	 * Checks if a {@link ApplicationUser} is an Agent for a given project
	 * @param project to check against
	 * @param user to check for
	 * @return true if the user is a JSD Agent for the given Project
	 */
	public boolean isAgentForProject(Project project, ApplicationUser user);
}
