/*
 * Flags an attachment id as sent by event, by post function or ad hoc, alongside a creation time,
 * in the ATTACH_TAG table.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("ATTACH_TAG")
public interface JEMHAttachmentTagEntity extends Entity {

    /**
     * Names the same three sending kinds as the boolean flags below, but the flags are stored as
     * separate columns, not as this enum.
     */
    public enum JEMHAttachmentTagType {
        EVENT,
        POST_FUNCTION,
        ADHOC;
    }

    /**
     * No setter is declared, so callers cannot set this value through this interface.
     */
    public Timestamp getCreated();

    /**
     * Indexed so that lookups by attachment id need not scan the table; the boxed Long allows a
     * null id.
     */
    @Indexed
    public Long getAttachmentId();

    public void setAttachmentId(final Long attachmentId);

    /**
     * The three flags are independent, so one row can be marked for several sending kinds at once.
     */
    public void setSentByEvent(final boolean sentByEvent);

    public boolean isSentByEvent();

    public void setSentByPostfunction(final boolean sentByPostfunction);

    public boolean isSentByPostfunction();

    public void setSentByAdHoc(final boolean sentByAdHoc);

    public boolean isSentByAdHoc();

}
