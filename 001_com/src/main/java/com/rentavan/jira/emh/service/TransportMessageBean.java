package com.rentavan.jira.emh.service;

/**
 * Bean holding a transport message and its inhibition state
 */
public class TransportMessageBean {

	/**
	 * Defaults make a fresh bean a non-inhibited message with empty text and reason.
	 */
	private String fMessage = "";
	private boolean fInhibited = false;
	private String fInhibitedReason = "";

	/**
	 * Set the message
	 * 
	 * @param msg
	 */
	public void setMessage(String msg) {
		// Setters take values as given. Passing null replaces the empty-string default, so getters
		// may then return null.
		fMessage = msg;
	}

	/**
	 * Get the message
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return this.fMessage;
	}

	/**
	 * Set whether emails have been inhibited
	 * 
	 * @param isInhibited state
	 */
	public void setInhibited(boolean isInhibited) {
		this.fInhibited = isInhibited;
	}

	/**
	 * Get the state of inhibition
	 * 
	 * @return true if inhibited
	 */
	public boolean isInhibited() {
		return this.fInhibited;
	}

	/**
	 * Set the reason for inhibition
	 * 
	 * @param reason
	 */
	public void setInhibitedReason(String reason) {
		this.fInhibitedReason = reason;
	}

	/**
	 * Get the current inhibition reason.
	 * 
	 * @return reason for inhibition
	 */
	public String getInhibitedReason() {
		return this.fInhibitedReason;
	}
}
