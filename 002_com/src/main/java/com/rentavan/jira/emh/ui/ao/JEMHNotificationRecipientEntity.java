/*
 * Records one recipient of a notification, given by address and optional user key. Each row is
 * tied to the source audit row that lists all recipients of that event.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;

import net.java.ao.schema.Table;

/**
 * Entity which represents a recipient of a notification.
 */
@Table("NOTIF_RECIPIENT")
public interface JEMHNotificationRecipientEntity extends BigEntity, IJEMHEntityLifecycle
{
    public void setTransportKey(String s);
    public String getTransportKey();

    public void setRecipient(String s);
    public String getRecipient();

    public void setRecipientUserKey(String s);
    public String getRecipientUserKey();

    public void setContext(String s);
    public String getContext();
    public String getType();

    public void setNotificationId(int i);
    public int getNotificationId();

    /**
     * Setting the source gives this row the foreign key that makes it appear in that source's
     * getNotificationRecipients.
     */
    public JEMHNotificationSourceAuditEntity getNotificationSource();
    public void setNotificationSource(JEMHNotificationSourceAuditEntity source);
}
