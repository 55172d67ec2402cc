/* Host stand-in (stubs/): Jira's JiraServiceContainer; only the members this plug-in calls. */
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfigurationException;
import com.opensymphony.module.propertyset.PropertySet;

public interface JiraServiceContainer
{

	Long getId();

	String getName();

	String getProperty(String propertyKey) throws ObjectConfigurationException;

	String getServiceClass();

	String getDescription();

	boolean isRunning();

	boolean isUsable();

	void setLastRun();

	/** The service's settings. */
	PropertySet getProperties() throws ObjectConfigurationException;
}
