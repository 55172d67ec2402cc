package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.api.IJEMHDataTypes;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Turns a mail message into body text for an issue. Read failures surface as MessagingException or
 * IOException rather than a null body.
 */
public interface IBodyExtractor
{
    /**
     * Extract the body of the message.
     * 
     * @param message the JavaMail message object.
     * @param imageMethod the preferred content type.
     * @param preferRawContent whether to prefer the unprocessed content.
     * @param parentIssue the related issue.
     * @return the body.
     */
    String getBody( Message message, IJEMHDataTypes.ContentTypePreference imageMethod, boolean preferRawContent, Issue parentIssue ) throws MessagingException, IOException;
}
