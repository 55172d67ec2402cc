/*
 * Fetches Jira's application properties once, in the constructor, through the static component
 * accessor, logs the construction, and returns that same instance from its single getter.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import org.apache.log4j.Logger;

class DefaultTestComponent implements TestComponent {

    private static Logger LOG = Logger.getLogger(DefaultTestComponent.class);

    private ApplicationProperties fApp;

    public DefaultTestComponent() {
        LOG.info("DefaultTestComponent() called");
		fApp = ComponentAccessor.getApplicationProperties(); 
    }

    @Override
    public ApplicationProperties getApplicationProperties() {
        return fApp;
    }

}
