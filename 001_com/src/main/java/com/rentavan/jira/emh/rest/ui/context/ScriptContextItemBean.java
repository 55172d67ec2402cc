package com.rentavan.jira.emh.rest.ui.context;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One script context entry: its key, the class name of its value, the API doc URL of that class
 * (null when unknown) and the value as text.
 */
@XmlRootElement(name = "item")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ScriptContextItemBean {

	private String key;
	private String className;
	private String classUrl;
	private String value;

	private ScriptContextItemBean() {
	}

	public ScriptContextItemBean(String key, String className, String classUrl, String value){
		this.key = key;
		this.className = className;
		this.classUrl = classUrl;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getClassUrl() {
		return classUrl;
	}

	public void setClassUrl(String classUrl) {
		this.classUrl = classUrl;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
