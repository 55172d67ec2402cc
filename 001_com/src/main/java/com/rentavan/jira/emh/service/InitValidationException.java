/*
 * Checked exception offering the five standard Exception constructors, each handing its arguments
 * unchanged to the superclass. It adds no fields, so a message and a cause are all it carries.
 */
package com.rentavan.jira.emh.service;

/**
 * General Exception Type for Uncaught Exception Handling Handler
 * 
 */

public class InitValidationException extends Exception {

	public InitValidationException() {
		super();
	}

	public InitValidationException(String message) {
		super(message);
	}

	public InitValidationException(Throwable cause) {
		super(cause);
	}

	public InitValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public InitValidationException(
			String message,
			Throwable cause,
			boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
