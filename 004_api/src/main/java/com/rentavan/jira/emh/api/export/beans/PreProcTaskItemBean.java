/*
 * Binds one preprocessing task to XML under the root element PreProcTask. The task has an id, a
 * key, a name and an ordered list of property beans, with no validation of any value.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PreProcTask")
public class PreProcTaskItemBean {
	private int fId;
	private String taskKey;
	private String taskName;
	/**
	 * Unlike the sets in the other beans, this list starts as null, so getProperties returns null
	 * until it is set.
	 */
	private List<PropertyItemBean> fProperties;
	
	public void setKey(String key) {
		this.taskKey = key;
	}
	public String getKey() {
		return taskKey;
	}
	public void setName(String name) {
		this.taskName = name;
	}
	public String getName() {
		return taskName;
	}
	
	@XmlElementWrapper(name = "Properties")
	@XmlElementRef(name = "Property")
	public List<PropertyItemBean> getProperties() {
		return fProperties;
	}
	public void setProperties(List<PropertyItemBean> properties) {
		this.fProperties = properties;
	}
	
	public void setId(int id) {
		this.fId = id;
	}
	public int getId() {
		return fId;
	}
}
