/*
 * Shared creation and update stamps, each a Timestamp plus a user string, inherited by the audit
 * metadata, audit event and transport item definitions.
 */
package com.rentavan.jira.emh.api.ao;

import java.sql.Timestamp;

public interface IJEMHEntityLifecycle
{
    // Record lifecycle
    public Timestamp getCreated();
    public void setCreated(Timestamp created);
    public String getCreatedBy();
    public void setCreatedBy(String createdBy);
    public Timestamp getUpdated();
    public void setUpdated(Timestamp updated);
    public String getUpdatedBy();
    public void setUpdatedBy(String updatedBy);
}
