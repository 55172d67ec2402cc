/*
 * Unchecked exception that carries a FormResult and is thrown by raiseOnError. Its message is the
 * result's toString, so the argument must not be null.
 */
package com.rentavan.jira.emh.rest.ui.model.form;

public class FormResultException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Java serialization drops it and a deserialized exception returns null from
     * getFormResult.
     */
    private final transient FormResult formResult;

    public FormResultException(FormResult formResult) {
        super(formResult.toString());
        this.formResult = formResult;
    }

    public FormResult getFormResult() {
        return formResult;
    }

    @Override
    public String toString() {
        return "FormResultException [formResult=" + formResult + "]";
    }
}
