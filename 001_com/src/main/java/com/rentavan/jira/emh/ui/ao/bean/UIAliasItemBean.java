package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.AliasItemBean;
import com.rentavan.jira.emh.ui.ao.JEMHAliasEntity;

/**
 * UI form of an alias item that also tracks the stored entity's ID, which the base bean does not
 * hold.
 */
public class UIAliasItemBean extends AliasItemBean {

	/**
	 * A null entity leaves key and value unset and the ID at -1. Field defaults are assigned
	 * before this body runs, so setID here is not overwritten.
	 */
	public UIAliasItemBean(JEMHAliasEntity cfe) {
		if (cfe != null) {
			setKey(cfe.getKey());
			setValue(cfe.getValue());
			setID(cfe.getID());
		}
	}
	
	/** Entity ID.  -1 = does not exist */
	private int id = -1;

	/**
	 * Set transient ID (used for UI management only)
	 * 
	 * @param id -1 means does not exist
	 */
	public void setID(int id) {
		this.id = id;
	}

	/**
	 * Get transient ID (used for UI management only)
	 */
	public int getID() {
		return this.id;
	}
}
