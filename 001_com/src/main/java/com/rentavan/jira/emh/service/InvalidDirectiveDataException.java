/*
 * Checked exception with the four common constructors that can also carry a list of hint strings.
 * getHints returns null until setHints is called, and the list is kept as the same reference it
 * was given.
 */
package com.rentavan.jira.emh.service;

import java.util.List;

public class InvalidDirectiveDataException extends Exception {

	private static final long serialVersionUID = 3518605775256530893L;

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
		fHints = hints;
	}

	public List<String> getHints() {
		return fHints;
	}
}
