/*
 * Checked exception with no extra state, so callers must catch or declare it; each constructor
 * forwards its message and cause to Exception unchanged.
 */
package com.rentavan.jira.emh.engine;

public class IssueProcessingException extends Exception {

	private static final long serialVersionUID = -5859548038458967263L;

	public IssueProcessingException() {
		super();
	}

	public IssueProcessingException(String message) {
		super(message);
	}

	public IssueProcessingException(Throwable cause) {
		super(cause);
	}

	public IssueProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

}
