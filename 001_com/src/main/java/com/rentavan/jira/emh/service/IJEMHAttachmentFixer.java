package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;

import java.util.Map;

/**
 * Fixes up attachments referenced by the field values. It returns nothing, so any change is
 * visible only through the objects passed in.
 */
public interface IJEMHAttachmentFixer {

    /**
     * examine the field parameters supplied and fix up any attachments they reference.
     *
     * @param fields              incoming record of field types, values, etc
     * @param headers             incoming email headers
     * @param mutableIssue        the issue
     * @param body                body of the email note
     * @param mailAndUserUtils    mail and user utils
     */
    void fixupAttachments(Map<String, Object> fields,
            IJEMHFieldProcessorContext fieldProcessorContext,
            Map<String, String> headers,
            Issue mutableIssue,
            String body,
            EMHMailAndUserUtils mailAndUserUtils);

}
