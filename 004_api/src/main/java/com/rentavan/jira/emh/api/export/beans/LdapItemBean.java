/*
 * Carries one LDAP directory configuration as plain fields: connection details, search settings,
 * the attribute names used to read user and distribution-list data, and ordering and identity
 * values. Every accessor only stores or returns its field, with no validation, defaulting or
 * conversion, so values pass through exactly as a caller sets them. It binds to XML as the Ldap
 * element, and under JAXB's default public-member access the child element names come from the
 * getter and setter names rather than the field names. Ints that are never set read as 0, booleans
 * as false and strings as null.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO class to encapsulate LDAP configuration data.
 */
@XmlRootElement(name="Ldap")
public class LdapItemBean {

	/**
	 * The additional group and user DNs are held apart from fBaseDn, and nothing here combines
	 * them with it.
	 */
	private String fAdditionalGroupDN;
	private String fAdditionalParams;
	private String fAdditionalUserDN;
	private String fBaseDn;
	/**
	 * Stored as given with no unit conversion or range check, and stays 0 if never set.
	 */
	private int fConnectionTimeout;
	/**
	 * Kept as one unparsed String, however many domains it lists.
	 */
	private String fEquivalentMailDomains;
	private String fGroupMembershipAttr;
	private String fHostname;
	private String fLdapConfigName;
	private String fObjectClass;
	private String fObjectFilter;
	private String fPassword;
	/**
	 * Stays 0 if never set, and this bean does not pick a port from the SSL flag.
	 */
	private int fPort;
	/**
	 * Paging size is read alongside fUsePagedResults, but this bean does not tie the two together,
	 * so a page size is kept even when paging is off.
	 */
	private int fResultsPerPage;
	private int fSearchTimeout;
	private String fTestLookupUsername;
	private boolean fUsePagedResults;
	private String fUserDisplayNameAttr;
	private String fUserEmailAttr;
	private String fUserFirstNameAttr;
	private String fUserLastNameAttr;
	/**
	 * Bind credentials for the directory, held as plain Strings exactly as set.
	 */
	private String fUsername;
	private String fUserPasswordAttr;
	private String fUserRDNAttr;
    private String fUsernameAttr;
    private String fProxyAddressesAttr;
	
	// Distribution list Attributes
    private String fDistlistFilter;
    private String fDistlistExpandAttr;
	
    /**
     * Stored as given, and nothing here keeps sort orders or ids unique across beans.
     */
    private int fSortOrder;
    private int fId;
    private boolean fUseSSL;
    private String fPreferredUserDir;
	
    /*
     * Setters and Getters
     */
    public void setDlFilter( String filter ) {
    	// The accessors use the short Dl prefix, so the bound XML names are dlFilter and
    	// dlExpandAttr, not the field names.
    	fDistlistFilter = filter;
    }
    
    public String getDlFilter() {
    	return fDistlistFilter;
    }
    
    public void setDlExpandAttr( String attr ) {
    	fDistlistExpandAttr = attr;
    }
    
    public String getDlExpandAttr() {
    	return fDistlistExpandAttr;
    }
    
	public void setAdditionalGroupDN( String additionalGroupDN ) {
		this.fAdditionalGroupDN = additionalGroupDN;
	}
	public String getAdditionalGroupDN() {
		return fAdditionalGroupDN;
	}

	public void setAdditionalParams( String additionalParams ) {
		this.fAdditionalParams = additionalParams;
	}
	public String getAdditionalParams() {
		return fAdditionalParams;
	}

	public void setAdditionalUserDN( String additionalUserDN ) {
		this.fAdditionalUserDN = additionalUserDN;
	}
	public String getAdditionalUserDN() {
		return fAdditionalUserDN;
	}

	/**
	 * The accessor spelling BaseDN, not the field's fBaseDn, sets the bound name baseDN.
	 */
	public void setBaseDN( String baseDN ) {
		this.fBaseDn = baseDN;
	}
	public String getBaseDN() {
		return fBaseDn;
	}

	public void setConnectionTimeout( int connectionTimeout ) {
		this.fConnectionTimeout = connectionTimeout;
	}
	public int getConnectionTimeout() {
		return fConnectionTimeout;
	}

	public void setEquivalentMailDomains( String equivalentMailDomains ) {
		this.fEquivalentMailDomains = equivalentMailDomains;
	}
	public String getEquivalentMailDomains() {
		return fEquivalentMailDomains;
	}

	public void setGroupMembershipAttr( String groupMembershipAttr ) {
		this.fGroupMembershipAttr = groupMembershipAttr;
	}
	public String getGroupMembershipAttr() {
		return fGroupMembershipAttr;
	}

	public void setHostname( String hostname ) {
		this.fHostname = hostname;
	}
	public String getHostname() {
		return fHostname;
	}

	public void setLdapConfigName( String ldapConfigName ) {
		this.fLdapConfigName = ldapConfigName;
	}
	public String getLdapConfigName() {
		return fLdapConfigName;
	}

	public void setObjectClass( String objectClass ) {
		this.fObjectClass = objectClass;
	}
	public String getObjectClass() {
		return fObjectClass;
	}

	public void setObjectFilter( String objectFilter ) {
		this.fObjectFilter = objectFilter;
	}
	public String getObjectFilter() {
		return fObjectFilter;
	}

	public void setPassword( String password ) {
		this.fPassword = password;
	}
	public String getPassword() {
		return fPassword;
	}

	public void setPort( int port ) {
		this.fPort = port;
	}
	public int getPort() {
		return fPort;
	}

	public void setResultsPerPage( int resultsPerPage ) {
		this.fResultsPerPage = resultsPerPage;
	}
	public int getResultsPerPage() {
		return fResultsPerPage;
	}

	public void setSearchTimeout( int searchTimeout ) {
		this.fSearchTimeout = searchTimeout;
	}
	public int getSearchTimeout() {
		return fSearchTimeout;
	}

	public void setTestLookupUsername( String testLookupUsername ) {
		this.fTestLookupUsername = testLookupUsername;
	}
	public String getTestLookupUsername() {
		return fTestLookupUsername;
	}

	public void setUsePagedResults( boolean usePagedResults ) {
		this.fUsePagedResults = usePagedResults;
	}
	/**
	 * The is prefix is accepted for a boolean getter, so this pair binds as usePagedResults.
	 */
	public boolean isUsePagedResults() {
		return fUsePagedResults;
	}

	public void setUserDisplayNameAttr( String userDisplayNameAttr ) {
		this.fUserDisplayNameAttr = userDisplayNameAttr;
	}
	public String getUserDisplayNameAttr() {
		return fUserDisplayNameAttr;
	}

	public void setUserEmailAttr( String userEmailAttr ) {
		this.fUserEmailAttr = userEmailAttr;
	}
	public String getUserEmailAttr() {
		return fUserEmailAttr;
	}

	public void setUserFirstNameAttr( String userFirstNameAttr ) {
		this.fUserFirstNameAttr = userFirstNameAttr;
	}
	public String getUserFirstNameAttr() {
		return fUserFirstNameAttr;
	}

	public void setUserLastNameAttr( String userLastNameAttr ) {
		this.fUserLastNameAttr = userLastNameAttr;
	}
	public String getUserLastNameAttr() {
		return fUserLastNameAttr;
	}

	public void setUsername( String username ) {
		this.fUsername = username;
	}
	public String getUsername() {
		return fUsername;
	}

	public void setUserPasswordAttr( String userPasswordAttr ) {
		this.fUserPasswordAttr = userPasswordAttr;
	}
	public String getUserPasswordAttr() {
		return fUserPasswordAttr;
	}

	public void setUserRDNAttr( String userRDNAttr ) {
		this.fUserRDNAttr = userRDNAttr;
	}
	public String getUserRDNAttr() {
		return fUserRDNAttr;
	}
	
	public String getUsernameAttr() {
        return fUsernameAttr;
    }
    
    public void setUsernameAttr( String fUsernameAttr ) {
        // The parameter shares the field's name, so this. is required; without it the assignment
        // would write the parameter back to itself and leave the field unchanged.
        this.fUsernameAttr = fUsernameAttr;
    }
    
    public String getProxyAddressesAttr(){
        return fProxyAddressesAttr;
    }
    
    public void setProxyAddressesAttr( String fProxyAddressesAttr ) {
        // This has the same shadowing as setUsernameAttr, so dropping this. would leave
        // fProxyAddressesAttr untouched.
        this.fProxyAddressesAttr = fProxyAddressesAttr;
    }

	public void setSortOrder( int sortOrder ) {
		this.fSortOrder = sortOrder;
	}
	public int getSortOrder() {
		return fSortOrder;
	}

	public void setId( int id ) {
		this.fId = id;
	}
	public int getId() {
		return fId;
	}

	/**
	 * This is a flag only, and setting it does not change the port.
	 */
	public boolean isUseSSL() {
		return fUseSSL;
	}
	public void setUseSSL( boolean useSSL ) {
		this.fUseSSL = useSSL;
	}
	
	public void setPreferredUserDir(String preferredUserDir) {
		this.fPreferredUserDir = preferredUserDir;
	}
	
	public String getPreferredUserDir() {
		return this.fPreferredUserDir;
	}
}
