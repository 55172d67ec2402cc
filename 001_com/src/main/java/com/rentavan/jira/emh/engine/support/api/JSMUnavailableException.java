/*
 * Checked exception that mirrors the five constructors of Exception, so callers must catch or
 * declare it. It adds no fields or behaviour beyond the message, cause and suppression settings it
 * passes up.
 */
package com.rentavan.jira.emh.engine.support.api;

public class JSMUnavailableException extends Exception {

    public JSMUnavailableException() {
        super();
    }

    public JSMUnavailableException(String message) {
        super(message);
    }

    public JSMUnavailableException(Throwable cause) {
        super(cause);
    }

    public JSMUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public JSMUnavailableException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
