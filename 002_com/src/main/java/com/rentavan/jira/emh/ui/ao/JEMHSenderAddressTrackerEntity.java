/*
 * Maps a record pairing a sender's email address with an issue, stored by both issue key and issue
 * ID.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("EML_ADDR_TRCKR")
public interface JEMHSenderAddressTrackerEntity extends JEMHEntity {

    public String getEmailAddress();
    public void setEmailAddress(String emailAddress);

    public String getIssueKey();
    public void setIssueKey(String key);

    /**
     * A boxed Long, so the column can hold null, which a primitive long could not.
     */
    public Long getIssueId();
    public void setIssueId(Long id);
}
