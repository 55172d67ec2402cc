package com.rentavan.jira.emh.api.extension.msgfilter;

/**
 * JEMH Exception which should be thrown by the text Filter IF it was not able
 * to correctly perform its activity against the email handler tables(s)
 * 
 * 
 */
public class FilterFailureException extends Exception {

	/**
	 * Same value as PreProcTaskFailureException. serialVersionUID is checked per class, so sharing
	 * the value causes no clash.
	 */
	private static final long serialVersionUID = 4345826466290366180L;

	public FilterFailureException() {
	}

	public FilterFailureException(String message) {
		super(message);
	}

	public FilterFailureException(Throwable cause) {
		super(cause);
	}

	public FilterFailureException(String message, Throwable cause) {
		super(message, cause);
	}

}
