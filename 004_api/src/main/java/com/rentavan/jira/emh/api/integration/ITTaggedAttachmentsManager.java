/*
 * Declares tag checks on attachments keyed by a Long id, a tag-type read, and removal of old tags.
 */
package com.rentavan.jira.emh.api.integration;

public interface ITTaggedAttachmentsManager {
    void deleteOldAttachmentTags();

    boolean isAttachmentTagged(Long attachmentId, String s);

    String getAttachmentTagType(Long attachmentId);

}
