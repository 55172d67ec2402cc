package com.rentavan.jira.emh.service.security;

/**
 * Exception to handle issues with encryption/decryption of sensitive data
 *
 */
public class JEMHEncryptionException extends Exception {

    /**
     * Simple no-paramenter constructor
     */
    public JEMHEncryptionException() {
        super();
    }

    /**
     * Constructor with a String message attached
     * 
     * @param message exception message
     */
    public JEMHEncryptionException(String message) {
        super(message);
    }

    /**
     * Constructor with an attached Throwable
     * 
     * @param cause throwable event
     */
    public JEMHEncryptionException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor for a String message and an attached Throwable
     * @param message message
     * @param cause throwable
     */
    public JEMHEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

}
