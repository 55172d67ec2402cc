package com.rentavan.jira.emh.ui.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * The XR config to Template Set table defn.
 */
@Table("XR_CONF_TMPSET")
public interface JEMHXRConfigToTemplateSetEntity extends Entity {

	/**
	 * @param value the config value setter
	 */
	public void setConfiguration(JEMHConfigEntity value);
	/**
	 * Join row between a config and a template set, both held as foreign keys.
	 */
	public JEMHConfigEntity getConfiguration();

	
	/**
	 * @param value the template set setter
	 */
	public void setTemplateSet(JEMHTemplateSetEntity value);
	
	/**
	 * @return the template set
	 */
	public JEMHTemplateSetEntity getTemplateSet();
	
	/**
	 * @param type the template type
	 */
	public void setType(int type);
	/**
	 * Type is stored as a plain int with no declared range.
	 */
	public int getType();
	
}
