/*
 * Checked exception for a priority that could not be found; it only passes a message and/or cause
 * on to Exception.
 */
package com.rentavan.jira.emh.service;

/**
 *
 * A priority was not found.
 *
 */
public class DefaultPriorityNotFoundException extends Exception {

	public DefaultPriorityNotFoundException() {
	}

	public DefaultPriorityNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public DefaultPriorityNotFoundException(String message) {
		super(message);
	}

	public DefaultPriorityNotFoundException(Throwable cause) {
		super(cause);
	}
}
