/*
 * Copies a stored LDAP configuration entity into a UI bean. This covers connection details and
 * credentials, the DNs and attribute names used for user and group lookups, paged search and
 * timeout settings, and distribution list options. The entity id is kept in a field of this class
 * for UI handling.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.LdapItemBean;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;

public class UILDAPConfigBean extends LdapItemBean {
	
	/** Entity ID. */
	private int id;

	/**
	 * A null entity is accepted and skips all copying, leaving every setting at its default.
	 */
	public UILDAPConfigBean(JEMHLDAPConfigEntity e) {
		if (e != null) {
			setSortOrder(e.getSortOrder());
			setLdapConfigName(e.getLdapConfigName());
			setHostname(e.getHostname());
			setPort(e.getPort());
			setUseSSL(e.isUseSSL());
			setUsername(e.getUsername());
			setPassword(e.getPassword());
			setTestLookupUsername(e.getTestLookupUsername());
			setBaseDN(e.getBaseDN());
			setAdditionalUserDN(e.getAdditionalUserDN());
			setAdditionalGroupDN(e.getAdditionalGroupDN());
			setObjectClass(e.getObjectClass());
			setObjectFilter(e.getObjectFilter());
			setUsernameAttr(e.getUsernameAttr());
			setUserRDNAttr(e.getUserRDNAttr());
			setUserFirstNameAttr(e.getUserFirstNameAttr());
			setUserLastNameAttr(e.getUserLastNameAttr());
			setUserDisplayNameAttr(e.getUserDisplayNameAttr());
			setUserEmailAttr(e.getUserEmailAttr());
			setUserPasswordAttr(e.getUserPasswordAttr());
			setEquivalentMailDomains(e.getEquivalentMailDomains());
			setProxyAddressesAttr(e.getProxyAddressesAttr());
			
			// Paged results settings
			setUsePagedResults(e.getUsePagedResults());
			setResultsPerPage(e.getResultsPerPage());
			setSearchTimeout(e.getSearchTimeout());
			setConnectionTimeout(e.getConnectionTimeout());
			setAdditionalParams(e.getAdditionalParams());
			setGroupMembershipAttr(e.getGroupMembershipAttr());
			setDlFilter(e.getDlFilter());
			setDlExpandAttr(e.getDlExpandAttr());
			setPreferredUserDir(e.getPreferredUserDir());
			
			setID(e.getID());
		}
	}

	/**
	 * Set transient ID (used for UI management only)
	 */
	public void setID(int id) {
		this.id = id;
	}

	/**
	 * Get transient ID (used for UI management only)
	 */
	public int getID() {
		return this.id;
	}

}
