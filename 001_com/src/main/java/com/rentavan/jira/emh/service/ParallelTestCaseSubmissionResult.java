/*
 * Collects form messages explaining a failed parallel test-case submission; the result is a
 * success exactly when no error was added.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple result encapsulation.
 */
public class ParallelTestCaseSubmissionResult {

    private List<FormMessage> fErrors = new ArrayList<FormMessage>();

    public List<FormMessage> getErrors() {
        return fErrors;
    }

    public boolean isSuccess() {
        return fErrors.isEmpty();
    }

    /**
     * Null errors are dropped, so they never make isSuccess false.
     */
    public void addError(final FormMessage error) {
        if(error != null) {
            fErrors.add(error);
        }
    }
}
