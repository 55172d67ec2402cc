/*
 * Declares the Active Objects table that holds one LDAP directory connection per row. Each row
 * holds where to connect and how to bind, where and how to search for users, which directory
 * attributes map to user fields, and how distribution lists are found and expanded. Each
 * getter/setter pair becomes one column. The sort order column lets several such rows be put in
 * sequence.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Objects Entity class for LDAP configuration.
 *
 */
@Table("ldapconf")
public interface JEMHLDAPConfigEntity extends JEMHEntity
{
    public void setSortOrder(int i);
    public int getSortOrder();

    public String getLdapConfigName();
    public void setLdapConfigName(String sLdapConfigName);

    public String getHostname();
    public void setHostname(String sHostname);

    public int getPort();
    public void setPort(int iPort);

    public boolean isUseSSL();
    public void setUseSSL(boolean useSSL);

    public String getUsername();
    public void setUsername(String sUsername);

    public String getPassword();
    public void setPassword(String sPassword);

    public String getTestLookupUsername();
    public void setTestLookupUsername(String s);

    public String getBaseDN();
    public void setBaseDN(String sBaseDN);

    public String getAdditionalUserDN();
    public void setAdditionalUserDN(String sAdditionalUserDN);

    public String getAdditionalGroupDN();
    public void setAdditionalGroupDN(String sAdditionalGroupDN);

    public String getObjectClass();
    public void setObjectClass(String sObjectClass);

    /**
     * Unlimited length puts the filter in a text column, so an LDAP search filter of any size
     * fits. The plain attribute-name strings around it keep the default string length.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setObjectFilter(String sObjectFilter);
    public String getObjectFilter();

    public String getUsernameAttr();
    public void setUsernameAttr(String sUsernameAttr);

    public String getUserRDNAttr();
    public void setUserRDNAttr(String sUserRDNAttr);

    public String getUserFirstNameAttr();
    public void setUserFirstNameAttr(String sUserFirstNameAttr);

    public String getUserLastNameAttr();
    public void setUserLastNameAttr(String sUserLastNameAttr);

    public String getUserDisplayNameAttr();
    public void setUserDisplayNameAttr(String sUserDisplayNameAttr);

    public String getUserEmailAttr();
    public void setUserEmailAttr(String sUserEmailAttr);

    public String getUserPasswordAttr();
    public void setUserPasswordAttr(String sUserPasswordAttr);

    public String getEquivalentMailDomains();
    public void setEquivalentMailDomains(String s);

    public String getProxyAddressesAttr();
    public void setProxyAddressesAttr(String s);

    /**
     * Paging settings: the boolean switches paging on or off, and the results-per-page column
     * below holds the page size. Both are plain columns, so the schema enforces no range.
     */
    public boolean getUsePagedResults();
    public void setUsePagedResults(boolean b);

    public int getResultsPerPage();
    public void setResultsPerPage(int ipp);

    /**
     * The timeouts are plain ints with no unit or range enforced by the schema, so zero or
     * negative values are stored as given.
     */
    public int getSearchTimeout();
    public void setSearchTimeout(int i);

    public int getConnectionTimeout();
    public void setConnectionTimeout(int i);

    @StringLength(StringLength.UNLIMITED)
    public void setAdditionalParams(String sAdditionalParams);
    public String getAdditionalParams();

    public void setGroupMembershipAttr(String sGroupMembershipAttr);
    public String getGroupMembershipAttr();


    /**
     * Distribution-list settings are a search filter, the attribute to expand and an address
     * regular expression. All three are unlimited text columns, so long filters and patterns fit.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setDlFilter(String sDlFilter);
    public String getDlFilter();

    @StringLength(StringLength.UNLIMITED)
    public void setDlExpandAttr(String sDlExpandAttr);
    public String getDlExpandAttr();

    @StringLength(StringLength.UNLIMITED)
    public String getDlAddressRegexp();
    public void setDlAddressRegexp(String sDlAddressRegexp);

    /**
     * This column holds at most 16 characters, so any value stored here must fit that width.
     */
    @StringLength(16)
    public String getPreferredUserDir();
    public void setPreferredUserDir(String sPreferredUserDir);
}
