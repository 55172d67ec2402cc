/*
 * Binds the inherited limit entity definition to the limit table.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.IJEMHLimitEntityDef;

import net.java.ao.schema.Table;

@Table("limit")
public interface JEMHLimitEntity extends JEMHEntity, IJEMHLimitEntityDef
{

}
