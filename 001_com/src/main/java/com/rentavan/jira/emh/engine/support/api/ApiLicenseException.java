/*
 * Checked exception that carries only a message, passed straight to the superclass.
 */
package com.rentavan.jira.emh.engine.support.api;

public class ApiLicenseException extends Exception {
    public ApiLicenseException(final String msg) {
        super(msg);
    }
}
