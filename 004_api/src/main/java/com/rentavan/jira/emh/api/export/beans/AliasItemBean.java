package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/** An alias: a word found in mail (key) and the word it stands for (value). */
@XmlRootElement(name = "Alias")
public class AliasItemBean {
	private String key;
	private String value;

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
