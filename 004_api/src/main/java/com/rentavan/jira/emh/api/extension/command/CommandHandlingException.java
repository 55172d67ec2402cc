package com.rentavan.jira.emh.api.extension.command;

/**
 *
 * A checked exception to be thrown due to errors during a command
 * execution.
 * 
 */
public class CommandHandlingException extends Exception {

	/**
	 * The serial version is fixed, so keep it unchanged for serialized instances to stay readable
	 * across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of CommandHandlingException
	 */
	public CommandHandlingException() {
		// Message and cause stay null here.
		super();
	}

	/**
	 * Creates a new instance of CommandHandlingException
	 * @param message msg
	 */
	public CommandHandlingException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance of CommandHandlingException
	 * @param cause cause
	 */
	public CommandHandlingException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates a new instance of CommandHandlingException
	 * @param message msg
	 * @param cause cause
	 */
	public CommandHandlingException(String message, Throwable cause) {
		super(message, cause);
	}
}
