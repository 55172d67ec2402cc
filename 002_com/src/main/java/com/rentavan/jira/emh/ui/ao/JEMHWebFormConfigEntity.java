package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

/**
 * The items come from JEMHWebFormItemEntity.getWebFormConfig, whose foreign key column selects the
 * rows.
 */
@Table("webformconf")
public interface JEMHWebFormConfigEntity extends JEMHEntity {

	/**
	 * @param value the config value setter
	 */
	public void setConfiguration(JEMHConfigEntity value);
	
	/**
	 * @return the config entity
	 */
	public JEMHConfigEntity getConfiguration();
	
	/**
	 * @return link to the web form items (if any)
	 */
	@OneToMany
	public JEMHWebFormItemEntity[] getWebFormItems();
}
