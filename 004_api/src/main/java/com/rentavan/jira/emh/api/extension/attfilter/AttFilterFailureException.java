package com.rentavan.jira.emh.api.extension.attfilter;

/**
 * JEMH Exception which should be thrown by the ATTACHMENT Filter IF it was not
 * able to correctly perform its activity against the email handler tables(s)
 * 
 * 
 */
public class AttFilterFailureException extends Exception {

	/**
	 * The explicit serial version keeps the serialized identifier fixed when the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 1498247473490145264L;

	public AttFilterFailureException() {
	}

	public AttFilterFailureException(String message) {
		super(message);
	}

	public AttFilterFailureException(Throwable cause) {
		super(cause);
	}

	public AttFilterFailureException(String message, Throwable cause) {
		super(message, cause);
	}

}
