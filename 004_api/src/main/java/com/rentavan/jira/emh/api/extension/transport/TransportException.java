package com.rentavan.jira.emh.api.extension.transport;

/**
 * Thrown when a transport cannot deliver a message or reach its service.
 */
public class TransportException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
