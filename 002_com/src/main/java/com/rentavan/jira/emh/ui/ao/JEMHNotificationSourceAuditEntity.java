/*
 * Records the event behind a notification: who triggered it, which project and issue, the event
 * type ids and an optional comment. Recipient rows link back to this row.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Entity which represents the source event of a notification (issue, event type, optional comment)
 * together with the {@link JEMHNotificationRecipientEntity} recipients it was sent to.
 *
 */
@Table("NOTIF_SOURCE")
public interface JEMHNotificationSourceAuditEntity extends BigEntity
{
    public void setEventUserKey(String s);
    public String getEventUserKey();

    public void setComment(boolean b);
    public boolean isComment();

    public void setCommentId(long l);
    public long getCommentId();

    /**
     * Indexed columns (created time, project key, issue key and issue id) let the database look up
     * audit rows by time, project or issue through an index.
     */
    @Indexed
    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    @Indexed
    public String getProjectKey();
    public void setProjectKey(String s);

    @Indexed
    public String getIssueKey();
    public void setIssueKey(String s);

    /**
     * The issue id is a primitive long, so unlike the issue key it cannot be null in Java.
     */
    @Indexed
    public long getIssueId();
    public void setIssueId(long i);

    public void setIssueEventTypeId(long i);
    public long getIssueEventTypeId();

    public void setUserEventTypeId(int i);
    public int getUserEventTypeId();

    public void setType(String s);
    public String getType();

    /**
     * Returns every recipient row whose notification source reference points at this row.
     */
    @OneToMany
    public JEMHNotificationRecipientEntity[] getNotificationRecipients();
}
