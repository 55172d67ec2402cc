/*
 * Checked exception that IAlternateUserIDLookup.getAlternateUserIDForEmail declares; each
 * constructor hands its message and cause straight to Exception.
 */
package com.rentavan.jira.emh.engine;

public class EmailLookupException extends Exception {

	private static final long serialVersionUID = -2004775920146453182L;

	public EmailLookupException() {
		super();
	}

	public EmailLookupException(String message) {
		super(message);
	}

	public EmailLookupException(Throwable cause) {
		super(cause);
	}

	public EmailLookupException(String message, Throwable cause) {
		super(message, cause);
	}


}
