/*
 * Maps a support record: an unbounded key with a hash, plus expiry reminder settings covering an
 * enabled flag, recipients, a reminder period and when the last reminder was sent.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("support")
public interface JEMHSupportEntity extends JEMHEntity {

    /**
     * The length annotation appears on both getter and setter; both describe the same key column.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getKey();
    
    @StringLength(StringLength.UNLIMITED)
    public void setKey(String key);

    public void setHash(String hash);
    
    public String getHash();

    // Reminder enabled flag.
    public void setReminderEnabled(boolean enabled);
    
    public boolean isReminderEnabled();

    // Last expiry reminder date sent.
    public void setExpiryReminderSent(Timestamp reminderTimestamp);
    
    public Timestamp getExpiryReminderSent();

    // List of email recipients
    public void setRecipients(String recipients);
    public String getRecipients();

    public void setReminderPeriod(int reminderDays);   
    public int getReminderPeriod();

}
