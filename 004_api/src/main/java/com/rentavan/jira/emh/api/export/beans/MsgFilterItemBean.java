package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/** An enabled message filter of a profile, named by its key. */
@XmlRootElement(name = "Filter")
public class MsgFilterItemBean {
	private String key;

	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return key;
	}
}
