/*
 * Checked exception that adds nothing to Exception; each of the four constructors passes its
 * message, its cause or both through unchanged.
 */
package com.rentavan.jira.emh.engine;

public class InsufficientInformationException extends Exception {

	private static final long serialVersionUID = 2449979831947712210L;

	public InsufficientInformationException() {
		super();
	}

	public InsufficientInformationException(String message) {
		super(message);
	}

	public InsufficientInformationException(Throwable cause) {
		super(cause);
	}

	public InsufficientInformationException(String message, Throwable cause) {
		super(message, cause);
	}

}
