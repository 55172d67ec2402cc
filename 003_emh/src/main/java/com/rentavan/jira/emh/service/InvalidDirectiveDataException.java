/*
 * Checked exception for bad directive data that can also carry a list of hint strings for whoever
 * catches it.
 */
package com.rentavan.jira.emh.service;

import java.util.List;

/**
 * Checked Exception that's thrown when bad data is found in a directive.
 */
public class InvalidDirectiveDataException extends Exception {

	private static final long serialVersionUID = 3518605775256530893L;
	/**
	 * Stays null unless setHints() is called; the list is kept as given, not copied.
	 */
	private List<String> fHints;

	public InvalidDirectiveDataException() {
		super();
	}

	public InvalidDirectiveDataException(String message) {
		super(message);

	}

	public InvalidDirectiveDataException(Throwable cause) {
		super(cause);
	}

	public InvalidDirectiveDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public void setHints(List<String> hints) {
		this.fHints = hints;
	}

	public List<String> getHints() {
		return this.fHints;
	}
}
