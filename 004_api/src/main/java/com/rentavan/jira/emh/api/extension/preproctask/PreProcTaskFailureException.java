package com.rentavan.jira.emh.api.extension.preproctask;

/**
 * JEMH Exception which should be thrown by the HEADER Filter IF it was not able
 * to correctly perform its activity against the email handler tables(s) or if
 * the filter code has failed in some way
 * 
 * 
 */
public class PreProcTaskFailureException extends Exception {

	/**
	 * Same value as FilterFailureException. Each class is versioned on its own, so sharing the
	 * value causes no clash.
	 */
	private static final long serialVersionUID = 4345826466290366180L;

	/**
	 * Message and cause stay null here.
	 */
	public PreProcTaskFailureException() {
	}

	public PreProcTaskFailureException(String message) {
		super(message);
	}

	public PreProcTaskFailureException(Throwable cause) {
		super(cause);
	}

	public PreProcTaskFailureException(String message, Throwable cause) {
		super(message, cause);
	}

}
