/* Host stand-in (stubs/): Jira's mail ServiceConfiguration, the mail handler service being configured, kept in the web session; only the members this plug-in calls. */
package com.atlassian.jira.plugins.mail;

public interface ServiceConfiguration
{
	/** The session key it is kept under. */
	String ID = ServiceConfiguration.class.getName();

	/** The id of the mail service being edited. */
	Long getServiceId();
}
