package com.rentavan.jira.emh.service;

/**
 * Wraps a failure that the sending or auditing code could not handle itself.
 */
public class UnhandledException extends Exception {

	public UnhandledException(String message) {
		super(message);
	}

	public UnhandledException(String message, Throwable cause) {
		super(message, cause);
	}
}
