/*
 * Maps the audit event fields declared in IJEMHFPAuditEventEntiyDef onto the auditevents table.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import net.java.ao.schema.Table;

@Table("auditevents")
public interface JEMHAuditEventEntity extends JEMHEntity, IJEMHFPAuditEventEntiyDef {

}
