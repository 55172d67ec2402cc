package com.rentavan.jira.emh.testcase;

/**
 * Exception thrown when a test case cannot be found.
 */
public class TestCaseNotFoundException extends Exception {

	/**
	 * Constructor.
	 * 
	 * @param errorMessage - error message.
	 */
	public TestCaseNotFoundException(final String errorMessage) {
		// This is a checked exception, so callers must catch or declare it. It carries a message
		// only, with no cause.
		super(errorMessage);
	}
}
