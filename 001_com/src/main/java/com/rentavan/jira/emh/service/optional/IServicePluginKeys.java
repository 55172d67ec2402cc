/*
 * Holds the plugin key for the service desk application.
 */
package com.rentavan.jira.emh.service.optional;

public interface IServicePluginKeys {
	public static final String JSD_PLUGIN_KEY = "com.atlassian.servicedesk.application";
}
