/*
 * Checked exception for field processor failures; IJEMHFieldProcessor.getFieldMaps declares it, so
 * callers building field maps must catch it or pass it on.
 */
package com.rentavan.jira.emh.api.extension.fieldproc;

public class FieldProcessorException extends Exception {

    /**
     * A fixed serial id keeps serialized instances readable across builds while the class's fields
     * stay the same.
     */
    private static final long serialVersionUID = -2492048876713095898L;

    public FieldProcessorException() {
        super();
    }

    public FieldProcessorException(String message) {
        super(message);
    }

    public FieldProcessorException(Throwable cause) {
        super(cause);
    }

    public FieldProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

}
