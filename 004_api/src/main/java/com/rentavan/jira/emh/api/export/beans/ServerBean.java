/*
 * Holds one server entry, written as a server element with three string properties, id, org and
 * code, each stored and returned as given, and ServersBean lists these entries.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "server")
public class ServerBean {
	
	private String id;
	private String org;
	private String code;
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public void setOrg(String org) {
		this.org = org;
	}

	public String getOrg() {
		return org;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
