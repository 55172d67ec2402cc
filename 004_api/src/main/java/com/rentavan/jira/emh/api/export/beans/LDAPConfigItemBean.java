package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/** A reference from a profile to one LDAP configuration, by id and name. */
@XmlRootElement(name = "LdapConfig")
public class LDAPConfigItemBean {
	private int fId;
	private String name;

	public void setId(int id) {
		this.fId = id;
	}
	public int getId() {
		return fId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}
