package com.rentavan.jira.emh.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;

/**
 * This interface is a service to hide new and deprecated methods in JIRA
 * 
 */

public interface JiraCompatibilityService  {

	/**
	 * Returns true if component is archived.
	 * 
	 * @param component the componet to find out if archived
	 * @return true if archived else false
	 */
	boolean isComponentArchived(ProjectComponent component);
}
