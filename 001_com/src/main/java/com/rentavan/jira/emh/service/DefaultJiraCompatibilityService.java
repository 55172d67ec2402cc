package com.rentavan.jira.emh.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.stereotype.Component;

/**
 * Bridge for JIRA inter-version compatibility, using reflection to reach
 *   methods that are not present in every JIRA version.
 */
@Component
public class DefaultJiraCompatibilityService implements JiraCompatibilityService {
	
	/**
	 * Looks up isArchived by reflection because not every Jira version has it. A null component,
	 * or a missing or failing method, gives false.
	 */
	@Override
	public boolean isComponentArchived(ProjectComponent component) {
		boolean isArchived = false;
		if (component != null) {
			try {
				Method isArchivedMethod = component.getClass().getMethod("isArchived");
				isArchived = (Boolean) isArchivedMethod.invoke(component);
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
				//method missing or not invocable in this JIRA version, treat as not archived
				return false;
			}
		}
		return isArchived;
	}
	
}
