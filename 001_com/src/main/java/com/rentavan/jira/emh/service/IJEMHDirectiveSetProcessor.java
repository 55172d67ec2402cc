package com.rentavan.jira.emh.service;

public interface IJEMHDirectiveSetProcessor {

    /**
     * Directive Set processing result enum
     */
    public enum StatusType {
        /**
         * TOKEN_NOT_FOUND is kept apart from ERROR, so a subject line with no token is not
         * reported as a failure.
         */
        SUCCESS, ERROR, TOKEN_NOT_FOUND;
    }

    /**
     * Given the subject line the function will attempt to extract a token and
     * transform into a matching AO ID for the directive set. A token is
     * defined by JEMH-HASH-HASH within the subject line
     * 
     * @return A result indicating either success, failure or token not found
     */
    public DirectiveSetResult invoke(String subjectLine)
        throws DirectiveSetException;

}
