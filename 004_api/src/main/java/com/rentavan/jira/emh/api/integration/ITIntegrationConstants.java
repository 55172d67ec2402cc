package com.rentavan.jira.emh.api.integration;

/**
 * Constants used by the core plugin in integration testing.
 * 
 */
public class ITIntegrationConstants {

	/**
	 * The role of a JIRA admin used to validate if the 
	 * current user is an admin.
	 */
	public static final String ADMIN = "admin";

}
