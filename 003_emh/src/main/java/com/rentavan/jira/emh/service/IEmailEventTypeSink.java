package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.engine.EMHEventWrapper;

/**
 * An Interface for callers to implement if they want event notification/callbacks during
 * email processing.
 */
public interface IEmailEventTypeSink {

    /**
     * add an event to your sink
     */
    public void addEvent(EMHEventWrapper anEvent);

}
