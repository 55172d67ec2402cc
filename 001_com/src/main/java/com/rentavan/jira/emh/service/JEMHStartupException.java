/*
 * Checked exception with the five standard Exception constructors, all delegating directly to the
 * superclass. Only the message and cause passed in are kept, as no extra state is declared.
 */
package com.rentavan.jira.emh.service;

/**
 * General Exception Type for Uncaught Exception Handling Handler
 * 
 */

public class JEMHStartupException extends Exception {

	public JEMHStartupException() {
		super();
	}

	public JEMHStartupException(String message) {
		super(message);
	}

	public JEMHStartupException(Throwable cause) {
		super(cause);
	}

	public JEMHStartupException(String message, Throwable cause) {
		super(message, cause);
	}

	public JEMHStartupException(
			String message,
			Throwable cause,
			boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
