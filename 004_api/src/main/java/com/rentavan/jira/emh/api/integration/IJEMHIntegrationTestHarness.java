package com.rentavan.jira.emh.api.integration;

/**
 * 
 * Interface for the core plugin which is used in integration testing.
 * 
 */
public interface IJEMHIntegrationTestHarness {

	/**
	 * Fetch an implementation of the event listener manager interface for
	 * integration testing ability.
	 * 
	 * @return
	 */
	ITEventListenerManager getEventListenerManager();

	/**
	 * Fetch an implementation of the profile manager interface for integration
	 * testing ability.
	 * 
	 * @return
	 */
	ITProfileManager getProfileManager();

	/**
	 * Fetch an implementation of the test case manager interface for
	 * integration testing ability.
	 * 
	 * @return
	 */
	ITTestCaseManager getTestCaseManager();

	/**
	 * Fetch an implementation of the auditing manager interface for integration
	 * testing ability.
	 * 
	 * @return
	 */
	ITAuditingManager getAuditingManager();

	/**
	 * Fetch an implementation of the mail server manager interface for
	 * integration testing ability.
	 * 
	 * @return
	 */
	ITJiraMailServerManager getJiraMailServerManager();

	/**
	 * Fetch an implementation of the JIRA blacklisting manager for integration
	 * testing.
	 * 
	 * @return
	 */
	ITBlacklistingManager getBlacklistingManager();

	/**
	 * Fetch an implementation of the template set manager for integration
	 * testing.
	 * 
	 * @return
	 */
	ITTemplateSetManager getTemplateSetManager();

	/**
	 * Fetch an utilities implementation for mail related methods for
	 * integration testing.
	 * 
	 * @return
	 */
	ITMailUtil getMailUtil();
	
	/**
	 * Fetch an utilities implementation for web related methods for integration
	 * testing.
	 */
	ITWebUtil getWebUtil();
	
	/**
	 * Fetch an utilities implementation for JIRA related methods for 
	 * integration testing.
	 */
	ITJiraUtil getJiraUtil();
	
	/**
	 * Fetch an implementation of the LDAP manager for integration testing of 
	 * LDAP features.
	 * @return
	 */
	ITLDAPManager getLDAPManager();
}
