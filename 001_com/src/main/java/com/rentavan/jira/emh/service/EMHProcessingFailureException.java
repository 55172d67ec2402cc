package com.rentavan.jira.emh.service;

/**
 * Checked exception for processing failures. Callers must catch or declare it.
 */
public class EMHProcessingFailureException extends Exception
{
    /**
     * Fixed so the serialized form keeps matching when the class is recompiled. Changing it makes
     * earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -3062575812852583952L;

    /**
     * Constructs an <code>EMHProcessingFailureException</code> with <code>null</code>
     * as its error detail message.
     */
    public EMHProcessingFailureException()
    {
        super();
    }

    /**
     * Constructs an <code>EMHProcessingFailureException</code> with the specified detail message and cause.
     *
     * @param message The detail message (which is saved for later retrieval by the <a href="Throwable#getMessage()">getMessage()</a> method)
     * @param cause The cause (which is saved for later retrieval by the <a href="Throwable#getCause()">getCause()</a> method)
     */
    public EMHProcessingFailureException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructs an <code>EMHProcessingFailureException</code> with the specified detail message.
     *
     * @param message The detail message (which is saved for later retrieval by the <a href="Throwable#getMessage()">getMessage()</a> method)
     */
    public EMHProcessingFailureException(final String message)
    {
        super(message);
    }

    /**
     * Constructs an <code>EMHProcessingFailureException</code> with the specified cause.
     *
     * @param cause The cause (which is saved for later retrieval by the <a href="Throwable#getCause()">getCause()</a> method)
     */
    public EMHProcessingFailureException(final Throwable cause)
    {
        super(cause);
    }
}
