/*
 * Binds the inherited transport item accessors to the TRANSPORT_ITEM table, adding no columns
 * itself.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.IJEMHTransportItemEntityDef;

import net.java.ao.schema.Table;

@Table("TRANSPORT_ITEM")
public interface JEMHTransportItemEntity extends JEMHEntity, IJEMHTransportItemEntityDef {

}
