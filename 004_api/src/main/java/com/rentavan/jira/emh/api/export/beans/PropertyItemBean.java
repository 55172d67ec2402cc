/*
 * Holds one stored property's id, key and value, bound to XML under the Property element.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/** One stored property (key and value) of a pre-processing task. */
@XmlRootElement(name = "Property")
public class PropertyItemBean {
	/**
	 * Bound as the property id through getId and setId, not by this field name.
	 */
	private int fId;
	private String key;
	private String value;

	public void setId(int id) {
		this.fId = id;
	}
	public int getId() {
		return fId;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return key;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
}
