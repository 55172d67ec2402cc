package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/** An enabled field processor of a profile, named by its key. */
@XmlRootElement(name = "FieldProcessor")
public class FieldProcessorItemBean {
	private String key;
	private String name;

	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return key;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}
