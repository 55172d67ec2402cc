/*
 * Holds one template-to-project association for XML export: a project key, a numeric type and an
 * ID, each stored and returned unchanged by its setter and getter.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Used for exporting associations between Templates and Projects
 * 
 */
@XmlRootElement(name = "TemplateSetProjectLink")
public class TemplateSetProjectLinkBean {
	private int id;
	private String fProjectKey;
	private long fType;
	
	public void setID(int id) {
		this.id = id;
	}
	
	public int getID() {
		return id;
	}

	public String getProjectKey() {
		return fProjectKey;
	}
	
	public void setProjectKey(String projectKey) {
		fProjectKey = projectKey;
	}
	
	public long getType() {
		return fType;
	}
	
	public void setType(long type) {
		fType = type;
	}
	
}
