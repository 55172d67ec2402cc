/*
 * Maps the audit configuration fields declared in IJEMHAuditConfigEntityDef onto the auditconf
 * table.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.IJEMHAuditConfigEntityDef;

import net.java.ao.schema.Table;

@Table("auditconf")
public interface JEMHAuditConfigEntity extends JEMHEntity, IJEMHAuditConfigEntityDef {

}
