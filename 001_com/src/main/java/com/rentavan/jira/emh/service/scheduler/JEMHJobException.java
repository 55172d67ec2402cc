package com.rentavan.jira.emh.service.scheduler;

/**
 * An exception that is thrown when a JEMH job cannot be completed
 * 
 */
public class JEMHJobException extends Exception {
    /**
     * A checked exception, so scheduling callers must handle it. The launcher logs it per job, so
     * one failed schedule does not stop the others.
     */
    private static final long serialVersionUID = -4016579471260670890L;

    /**
     * Constructor that accepts a message, this should be concise but
     * informative. such as &quot;A null value has been
     * introduced&quot;.
     * 
     * @param message
     *            the concise message describing the exception.
     */
    public JEMHJobException(final String message) {
        super(message);
    }

    /**
     * Construct the exception with a detail message, and an inner exception
     * that caused the issue in the first place.
     * 
     * @param message
     *            the concise message describing the exception.
     * @param cause
     *            the throwable object that caused this exception to be thrown
     */
    public JEMHJobException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Construct the exception with the inner exception that caused the issue in
     * the first place.
     * 
     * @param cause
     *            the throwable object that caused this exception to be thrown
     */
    public JEMHJobException(final Throwable cause) {
        super(cause);
    }
}
