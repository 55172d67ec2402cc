/*
 * Carries a list of LDAP configuration items for XML export, with no logic beyond holding the list
 * reference.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A DTO to wrap a java.util.List<LDAPConfigItemBean>.
 * 
 */
public class LDAPConfigListBean {
	
	private List<LDAPConfigItemBean> items = null;
	
	/**
	 * A null list omits the LdapConfigs wrapper; an empty list writes it empty.
	 */
	@XmlElementWrapper(name="LdapConfigs")
	@XmlElementRef(name="LdapConfigItem")
	public List<LDAPConfigItemBean> getItems() {
		return items;
	}
	
	public void setItems( List<LDAPConfigItemBean> items ) {
		this.items = items;
	}
	
}
