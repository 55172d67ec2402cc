/*
 * Declares reads over javax.mail messages, most of them given a ProfileBean: text and HTML
 * content, attachment count and attachments, image Dimensions, and recipient addresses. The
 * recipient methods take a Message.RecipientType and return String arrays. Two of them also take a
 * Collection of addresses alongside an array of messages.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;

import java.awt.Dimension;
import java.util.Collection;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public interface ITMailUtil {

    String getContent(final Message message, ProfileBean profile) throws Exception;

    /**
     * Same as getContent but with an extra boolean argument placed before the profile.
     */
    String getExactContent(final Message message, boolean b, ProfileBean profile) throws Exception;

    String getLinkHref(String inlineAttachId, String name);

    int getAttachmentCount(Message responseMessage, ProfileBean profile);

    MailUtils.Attachment[] getAttachments(MimeMessage responseMessage, ProfileBean profile) throws Exception;

    String getHtmlContent(MimeMessage responseMessage, ProfileBean profile) throws Exception;

    List<Dimension> getImageDimensionsFromMessage(MimeMessage responseMessage, ProfileBean profile) throws Exception;

    /**
     * Has the same parameter list as getMissingMessagesRecipientEmails. The parameter named bcc
     * accepts any Message.RecipientType, not only BCC.
     */
    String[] getUnexpectedMessagesRecipientEmails(MimeMessage[] responseMessages, Collection<String> notExpectedEmails, Message.RecipientType bcc) throws MessagingException;

    String[] getMissingMessagesRecipientEmails(MimeMessage[] responseMessages, Collection<String> notExpectedEmails, Message.RecipientType bcc) throws MessagingException;

    String[] getRecipients(MimeMessage responseMessages, Message.RecipientType bcc) throws MessagingException;

    /**
     * Array form of getRecipients, taking several MimeMessages with one RecipientType.
     */
    String[] getRecipientsFromMessages(MimeMessage[] responseMessages, Message.RecipientType bcc) throws MessagingException;
}
