package com.rentavan.jira.emh.api.extension.transport;

import com.atlassian.jira.event.issue.IssueEvent;

/**
 * Wrapper class for an event along with the rendered message to be emailed.
 * 
 */
public class TransportEvent {

	/**
	 * Event and message are fixed at construction. Only the config id can change, through
	 * setConfigId.
	 */
	private IssueEvent ev;
	private String message;
	private int configId;

	/**
	 * Constructor for the wrapper.
	 * 
	 * @param ev
	 * @param configId
	 *            the configuration the notification will be sent through.
	 * @param renderedMessage
	 */
	public TransportEvent(final IssueEvent ev, final int configId, final String renderedMessage) {
		this.ev = ev;
		this.configId = configId;
		this.message = renderedMessage;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * @return the ev
	 */
	public IssueEvent getEvent() {
		return this.ev;
	}
	
	/**
	 * @return id of the configuration
	 */
	public int getConfigId() {
		return configId;
	}
	
	/**
	 * @param id identifier of new configuration.
	 */
	public void setConfigId(int id) {
		// Leaves the event and rendered message unchanged.
		this.configId = id;
	}
}
