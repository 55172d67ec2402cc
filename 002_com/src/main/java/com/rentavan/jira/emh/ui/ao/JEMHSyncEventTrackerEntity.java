/*
 * Maps a tracked sync event linking a local issue key to a remote issue key, with its creation
 * time.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("jemhsync_events")
public interface JEMHSyncEventTrackerEntity extends Entity {

    public Timestamp getCreatedTime();

    public void setCreatedTime(Timestamp createdTime);

    public String getLocalIssueKey();

    public void setLocalIssueKey(String localIssue);

    public String getRemoteIssueKey();

    public void setRemoteIssueKey(String remoteIssue);

}
