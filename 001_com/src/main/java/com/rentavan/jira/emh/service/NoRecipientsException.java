package com.rentavan.jira.emh.service;

/**
 * Thrown when a notification has nobody to send to; the message names the issue.
 */
public class NoRecipientsException extends Exception {

	public NoRecipientsException(String message) {
		super(message);
	}
}
