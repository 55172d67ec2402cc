/*
 * Carries one key and its string values: the key is written as an XML attribute and the values as
 * Value elements inside a Values wrapper.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XmlEntry {
	private String key;
	/**
	 * Starts empty, so getValues is non-null unless setValues passes null.
	 */
	private List<String> values = new ArrayList<String>();
	
	public void setKey(final String key) {
		this.key = key;
	}

	@XmlAttribute
	public String getKey() {
		return key;
	}
	
	public void setValues(final List<String> values) {
		this.values = values;
	}

	@XmlElement(name="Value")
	@XmlElementWrapper(name="Values")
	public List<String> getValues() {
		return values;
	}
}
