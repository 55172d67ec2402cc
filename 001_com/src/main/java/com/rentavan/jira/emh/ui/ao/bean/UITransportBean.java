/*
 * Holds a transport's id, key and config id, copied from a listener transport entity and exposed
 * through plain getters and setters.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportEntity;

public class UITransportBean {
	
	private int fId;
	private String fTransportKey;
	private int fTransportConfigId;

	/**
	 * The entity must not be null. Its three values are copied once, and later setter calls change
	 * only this bean, never the entity.
	 */
	public UITransportBean(JEMHLsnTransportEntity e) {
		setId(e.getID());
		setTransportConfigId(e.getTransportConfigId());
		setTransportKey(e.getTransportKey());
	}
	
	public int getTransportConfigId() {
		return fTransportConfigId;
	}

	public void setTransportConfigId(int id) {
		fTransportConfigId = id;
	}

	public void setTransportKey(String key) {
		fTransportKey = key;
	}
	
	public String getTransportKey() {
		return fTransportKey;
	}

	public void setId(int id) {
		fId = id;
	}
	
	public int getId() {
		return fId;
	}

}
