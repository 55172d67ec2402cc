package com.rentavan.jira.emh.api.extension;

/**
 * An exception indicated that a a Interface init() method did not run to completion
 * 
 */
public class InitFailureException extends Exception {

	/**
	 * The serial version is fixed, so keep it unchanged for serialized instances to stay readable
	 * across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance.
	 */
	public InitFailureException() {
		super();
	}

	/**
	 * Creates a new instance.
	 * @param message message
	 */
	public InitFailureException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance.
	 * @param cause cause
	 */
	public InitFailureException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates a new instance.
	 * @param message msg
	 * @param cause cause
	 */
	public InitFailureException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new instance.
	 * @param message msg
	 * @param cause cause
	 * @param enableSuppression suppress param
	 * @param writableStackTrace stacktrace param
	 */
	public InitFailureException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		// Passing false for enableSuppression turns off suppressed-exception recording, and false
		// for writableStackTrace skips capturing the stack trace.
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
