/*
 * Marks one message filter, named by its key, as enabled for a configuration.
 * JEMHConfigEntity.getMessageFilters collects these rows through the configuration reference.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("ENABLED_MSG_FILTERS")
public interface JEMHEnabledMsgFilterEntity extends JEMHEntity {

	public void setConfiguration(JEMHConfigEntity config);

	public JEMHConfigEntity getConfiguration();

	public String getMsgFilterKey();

	public void setMsgFilterKey(String msgFilterKey);
}
