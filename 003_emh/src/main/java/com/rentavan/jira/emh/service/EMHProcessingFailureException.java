/*
 * Checked exception for failed EMH processing; its four constructors pass message and cause
 * straight to Exception without adding state.
 */
package com.rentavan.jira.emh.service;

public class EMHProcessingFailureException extends Exception {

    public EMHProcessingFailureException() {
    }

    public EMHProcessingFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public EMHProcessingFailureException(String message) {
        super(message);
    }

    public EMHProcessingFailureException(Throwable cause) {
        super(cause);
    }
}
