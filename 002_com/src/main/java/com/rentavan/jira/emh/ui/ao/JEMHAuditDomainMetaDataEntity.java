/*
 * Holds one per-domain record count under an audit metadata entry. This side only exposes the
 * setter that writes the parent link, and the parent lists these rows through its one-to-many
 * getter.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("auditmeta_domain")
public interface JEMHAuditDomainMetaDataEntity extends JEMHEntity {

    // /CLOVER:OFF
    public void setJEMHAuditMetaDataEntity(final JEMHAuditMetaDataEntity newJEMHAuditMetaDataEntity);
    // /CLOVER:ON

    public String getDomain();

    // /CLOVER:OFF
    public void setDomain(final String newDomain);
    // /CLOVER:ON

    public int getRecordCount();

    // /CLOVER:OFF
    public void setRecordCount(final int newRecordCount);
    // /CLOVER:ON
}
