/*
 * Reports whether an issue gained an attachment recently by comparing each attachment's creation
 * time with the current time.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.rentavan.jira.emh.api.util.IJEMHScriptHelper;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScriptHelperImpl implements IJEMHScriptHelper {
    @Autowired
    public ScriptHelperImpl() {
    }

    public boolean isAnyAttachmentAddedWithin(Issue issue, int duration) {
        boolean anyAdded = false;
        Collection<Attachment> allAtts = issue.getAttachments();
        Timestamp tNow = new Timestamp(System.currentTimeMillis());
        Iterator<Attachment> iterator = allAtts.iterator();
        while (iterator.hasNext()) {
            Attachment anAttachment = iterator.next();
            // duration is in milliseconds. With 60000, an attachment created 45 seconds ago gives
            // 45000 <= 60000, so the method returns true. The loop stops at the first match, and
            // an issue with no attachments gives false.
            if ((tNow.getTime() - anAttachment.getCreated().getTime()) <= duration) {
                anyAdded = true;
                break;
            }
        }
        return anyAdded;
    }
}
