package com.rentavan.jira.emh.rest.api.user;

/**
 * Thrown when a user held for sign-up cannot be created, so their held messages cannot be released.
 */
public class UserCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserCreationException(String message) {
		super(message);
	}

	public UserCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
