/*
 * Parent audit metadata row that adds per-domain and per-project record count breakdowns to the
 * fields from IJEMHAuditMetaDataEntityDef.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.IJEMHAuditMetaDataEntityDef;

import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("auditmeta")
public interface JEMHAuditMetaDataEntity extends IJEMHAuditMetaDataEntityDef, JEMHEntity {

    /**
     * Active Objects fills this array by querying rows whose audit metadata reference points at
     * this row, so a child shows up only after its setter has been called and the child saved.
     */
    @OneToMany
    public JEMHAuditDomainMetaDataEntity[] getDomainMetaData();

    @OneToMany
    public JEMHAuditProjectMetaDataEntity[] getProjectMetaData();
}
