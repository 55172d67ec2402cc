/*
 * Holds one per-project record count, keyed by a project key string, under an audit metadata
 * entry. It links to its parent only through setJEMHAuditMetaDataEntity, and the parent lists
 * these rows through getProjectMetaData.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("auditmeta_project")
public interface JEMHAuditProjectMetaDataEntity extends JEMHEntity {

    // /CLOVER:OFF
    public void setJEMHAuditMetaDataEntity(final JEMHAuditMetaDataEntity newJEMHAuditMetaDataEntity);
    // /CLOVER:ON

    public String getProjectKey();

    // /CLOVER:OFF
    public void setProjectKey(final String newProjectKey);
    // /CLOVER:ON

    public int getRecordCount();

    // /CLOVER:OFF
    public void setRecordCount(final int newRecordCount);
    // /CLOVER:ON
}
