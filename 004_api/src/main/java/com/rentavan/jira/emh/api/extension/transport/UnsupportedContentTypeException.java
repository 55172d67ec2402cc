package com.rentavan.jira.emh.api.extension.transport;

/**
 * 
 * Custom exception indicating the content type being sent is not supported.
 * 
 */
public class UnsupportedContentTypeException extends Exception {

	/**
	 * Exceptions are Serializable, and a fixed id keeps serialized instances readable after the
	 * class changes. Being checked, callers must catch or declare it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for the exception.
	 */
	public UnsupportedContentTypeException() {
		super();
	}

	/**
	 * Constructor for the exception.
	 * @param message cause of the failure.
	 */
	public UnsupportedContentTypeException(String message) {
		super(message);
	}

	/**
	 * Constructor for the exception taking a cause.
	 * @param cause cause of the failure.
	 */
	public UnsupportedContentTypeException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor for the exception.
	 * @param message cause of the failure.
	 * @param cause cause of the failure.
	 */
	public UnsupportedContentTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
