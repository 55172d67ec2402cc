/*
 * Gives callers access to the Jira application properties through one accessor.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.config.properties.ApplicationProperties;

public interface TestComponent {

	ApplicationProperties getApplicationProperties();
	
}
