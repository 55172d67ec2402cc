package com.rentavan.jira.emh.api;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Mutable bean for one LDAP directory's settings. Setters store values with no checks. Until set,
 * strings, maps and the Long are null, and numbers and flags are 0 or false.
 */
public class LdapDetailsDTO
{
    public static final Logger LOG = Logger.getLogger(LdapDetailsDTO.class);

    private String fLdapConfigName;

    private String fLdapHostname;

    private int fLdapPort;

    private boolean fLdapUseSSL;

    private String fLdapUsername;

    private String fLdapPassword;

    private String fLdapBaseDN;

    private String fLdapAdditionalUserDN;

    private String fLdapAdditionalGroupDN;

    private String fLdapObjectClass;

    private String fLdapObjectFilter;

    private String fLdapUserAttr;

    private String fLdapUserRDNAttr;

    private String fLdapUserFirstNameAttr;

    private String fLdapUserLastNameAttr;

    private String fLdapUserDisplayNameAttr;

    private String fLdapUserEmailAttr;

    private String fLdapUserPasswordAttr;

    private boolean fLdapUsePagedResults;

    private int fLdapResultsPerPage;

    private int fLdapSearchTimeout;

    private int fLdapConnectionTimeout;

    /**
     * The map is kept by reference, so changes the caller makes after setting show through here.
     */
    private Map<String, String> fLdapAdditionalParams;

    private String fLdapTestLookupUsername;

    /**
     * fFullNameFormat stores ordinals of this enum, so reordering or inserting constants changes
     * what stored values mean. This enum is separate from JemhUserNameFormat; its first constant
     * is surnameCommaLastName.
     */
    public static enum FULL_NAME_FORMAT
    {
        surnameCommaLastName, firstNameSpaceLastName
    };

    /**
     * Defaults to ordinal 0, surnameCommaLastName.
     */
    private int fFullNameFormat = FULL_NAME_FORMAT.surnameCommaLastName.ordinal();

    private String fGroupMembershipAttr;

    private String fEquivalentMailDomains;

    private String fProxyAddressesAttr;

    private String fDistlistFilter;

    private String fDistlistExpandAttr;

    private int fEntityID;

    private int fSortOrder;

    private String fDlAddressRegexp;

    /**
     * Boxed so it can be null, which is its value until set.
     */
    private Long fPreferredUserDirectoryForCreate;

    /**
     * Accessors use "Dl" where the field says "Distlist"; the property name is "dlFilter".
     */
    public void setDlFilter(final String theDlFilter)
    {
        fDistlistFilter = theDlFilter;
    }

    public String getDlFilter()
    {
        return fDistlistFilter;
    }

    /**
     * @param theGroupMemberAttr the distribution list expansion attribute to set
     */
    public void setDlExpandAttr(final String theGroupMemberAttr)
    {
        fDistlistExpandAttr = theGroupMemberAttr;
    }

    /**
     * @return the distribution list expansion attribute
     */
    public String getDlExpandAttr()
    {
        return fDistlistExpandAttr;
    }

    /**
     * @return the ldapConfigName
     */
    public String getLdapConfigName()
    {
        return fLdapConfigName;
    }

    /**
     * @param ldapConfigName the ldapConfigName to set
     */
    public void setLdapConfigName(String ldapConfigName)
    {
        fLdapConfigName = ldapConfigName;
    }

    /**
     * @return the ldapHostname
     */
    public String getLdapHostname()
    {
        return fLdapHostname;
    }

    /**
     * @param ldapHostname the ldapHostname to set
     */
    public void setLdapHostname(String ldapHostname)
    {
        fLdapHostname = ldapHostname;
    }

    /**
     * @return the ldapPort
     */
    public int getLdapPort()
    {
        return fLdapPort;
    }

    /**
     * @param ldapPort the ldapPort to set
     */
    public void setLdapPort(int ldapPort)
    {
        this.fLdapPort = ldapPort;
    }

    /**
     * @return the ldapUseSSL
     */
    public boolean isLdapUseSSL()
    {
        return fLdapUseSSL;
    }

    /**
     * @param ldapUseSSL the ldapUseSSL to set
     */
    public void setLdapUseSSL(boolean ldapUseSSL)
    {
        this.fLdapUseSSL = ldapUseSSL;
    }

    /**
     * @return the ldapUsername
     */
    public String getLdapUsername()
    {
        return fLdapUsername;
    }

    /**
     * @param ldapUsername the ldapUsername to set
     */
    public void setLdapUsername(String ldapUsername)
    {
        fLdapUsername = ldapUsername;
    }

    /**
     * @return the ldapPassword
     */
    public String getLdapPassword()
    {
        return fLdapPassword;
    }

    /**
     * @param ldapPassword the ldapPassword to set
     */
    public void setLdapPassword(String ldapPassword)
    {
        fLdapPassword = ldapPassword;
    }

    /**
     * @return the ldapBaseDN
     */
    public String getLdapBaseDN()
    {
        return fLdapBaseDN;
    }

    /**
     * @param ldapBaseDN the ldapBaseDN to set
     */
    public void setLdapBaseDN(String ldapBaseDN)
    {
        fLdapBaseDN = ldapBaseDN;
    }

    /**
     * @return the fLdapAdditionalUserDN
     */
    public String getLdapAdditionalUserDN()
    {
        return fLdapAdditionalUserDN;
    }

    /**
     * @param fLdapAdditionalUserDN the fLdapAdditionalUserDN to set
     */
    public void setLdapAdditionalUserDN(String fLdapAdditionalUserDN)
    {
        this.fLdapAdditionalUserDN = fLdapAdditionalUserDN;
    }

    /**
     * @return the fLdapAdditionalGroupDN
     */
    public String getLdapAdditionalGroupDN()
    {
        return fLdapAdditionalGroupDN;
    }

    /**
     * @param fLdapAdditionalGroupDN the fLdapAdditionalGroupDN to set
     */
    public void setLdapAdditionalGroupDN(String fLdapAdditionalGroupDN)
    {
        this.fLdapAdditionalGroupDN = fLdapAdditionalGroupDN;
    }

    /**
     * @return the ldapObjectClass
     */
    public String getLdapObjectClass()
    {
        return fLdapObjectClass;
    }

    /**
     * @param ldapObjectClass the ldapObjectClass to set
     */
    public void setLdapObjectClass(String ldapObjectClass)
    {
        fLdapObjectClass = ldapObjectClass;
    }

    /**
     * @return the ldapObjectFilter
     */
    public String getLdapObjectFilter()
    {
        return fLdapObjectFilter;
    }

    /**
     * @param ldapObjectFilter the ldapObjectFilter to set
     */
    public void setLdapObjectFilter(String ldapObjectFilter)
    {
        fLdapObjectFilter = ldapObjectFilter;
    }

    /**
     * @return the ldapUserAttr
     */
    public String getLdapUserAttr()
    {
        return fLdapUserAttr;
    }

    /**
     * @param ldapUserAttr the ldapUserAttr to set
     */
    public void setLdapUserAttr(String ldapUserAttr)
    {
        fLdapUserAttr = ldapUserAttr;
    }

    /**
     * @return the ldapUserRDNAttr
     */
    public String getLdapUserRDNAttr()
    {
        return fLdapUserRDNAttr;
    }

    /**
     * @param ldapUserRDNAttr the ldapUserRDNAttr to set
     */
    public void setLdapUserRDNAttr(String ldapUserRDNAttr)
    {
        fLdapUserRDNAttr = ldapUserRDNAttr;
    }

    /**
     * @return the ldapUserFirstNameAttr
     */
    public String getLdapUserFirstNameAttr()
    {
        return fLdapUserFirstNameAttr;
    }

    /**
     * @param ldapUserFirstNameAttr the ldapUserFirstNameAttr to set
     */
    public void setLdapUserFirstNameAttr(String ldapUserFirstNameAttr)
    {
        this.fLdapUserFirstNameAttr = ldapUserFirstNameAttr;
    }

    /**
     * @return the ldapUserLastNameAttr
     */
    public String getLdapUserLastNameAttr()
    {
        return fLdapUserLastNameAttr;
    }

    /**
     * @param ldapUserLastNameAttr the ldapUserLastNameAttr to set
     */
    public void setLdapUserLastNameAttr(String ldapUserLastNameAttr)
    {
        fLdapUserLastNameAttr = ldapUserLastNameAttr;
    }

    /**
     * @return the ldapUserDisplayNameAttr
     */
    public String getLdapUserDisplayNameAttr()
    {
        return fLdapUserDisplayNameAttr;
    }

    /**
     * @param ldapUserDisplayNameAttr the ldapUserDisplayNameAttr to set
     */
    public void setLdapUserDisplayNameAttr(String ldapUserDisplayNameAttr)
    {
        fLdapUserDisplayNameAttr = ldapUserDisplayNameAttr;
    }

    /**
     * @return the ldapUserEmailAttr
     */
    public String getLdapUserEmailAttr()
    {
        return fLdapUserEmailAttr;
    }

    /**
     * @param ldapUserEmailAttr the ldapUserEmailAttr to set
     */
    public void setLdapUserEmailAttr(String ldapUserEmailAttr)
    {
        fLdapUserEmailAttr = ldapUserEmailAttr;
    }

    /**
     * @return the ldapUserPasswordAttr
     */
    public String getLdapUserPasswordAttr()
    {
        return fLdapUserPasswordAttr;
    }

    /**
     * @param ldapUserPasswordAttr the ldapUserPasswordAttr to set
     */
    public void setLdapUserPasswordAttr(String ldapUserPasswordAttr)
    {
        fLdapUserPasswordAttr = ldapUserPasswordAttr;
    }

    /**
     * @return the ldapUsePagedResults
     */
    public boolean isLdapUsePagedResults()
    {
        return fLdapUsePagedResults;
    }

    /**
     * @param ldapUsePagedResults the ldapUsePagedResults to set
     */
    public void setLdapUsePagedResults(boolean ldapUsePagedResults)
    {
        fLdapUsePagedResults = ldapUsePagedResults;
    }

    /**
     * @return the ldapResultsPerPage
     */
    public int getLdapResultsPerPage()
    {
        return fLdapResultsPerPage;
    }

    /**
     * @param ldapResultsPerPage the ldapResultsPerPage to set
     */
    public void setLdapResultsPerPage(int ldapResultsPerPage)
    {
        fLdapResultsPerPage = ldapResultsPerPage;
    }

    /**
     * @return the ldapSearchTimeout
     */
    public int getLdapSearchTimeout()
    {
        return fLdapSearchTimeout;
    }

    /**
     * @param ldapSearchTimeout the ldapSearchTimeout to set
     */
    public void setLdapSearchTimeout(int ldapSearchTimeout)
    {
        fLdapSearchTimeout = ldapSearchTimeout;
    }

    /**
     * @return the ldapConnectionTimeout
     */
    public int getLdapConnectionTimeout()
    {
        return fLdapConnectionTimeout;
    }

    /**
     * @param ldapConnectionTimeout the ldapConnectionTimeout to set
     */
    public void setLdapConnectionTimeout(int ldapConnectionTimeout)
    {
        fLdapConnectionTimeout = ldapConnectionTimeout;
    }

    /**
     * @return the ldapAdditionalParams
     */
    public Map<String, String> getLdapAdditionalParams()
    {
        return fLdapAdditionalParams;
    }

    /**
     * @param ldapAdditionalParams the ldapAdditionalParams to set
     */
    public void setLdapAdditionalParams(Map<String, String> ldapAdditionalParams)
    {
        fLdapAdditionalParams = ldapAdditionalParams;
    }

    /**
     * @return the ldapTestLookupUsername
     */
    public String getLdapTestLookupUsername()
    {
        return fLdapTestLookupUsername;
    }

    /**
     * @param ldapTestLookupUsername the ldapTestLookupUsername to set
     */
    public void setLdapTestLookupUsername(String ldapTestLookupUsername)
    {
        fLdapTestLookupUsername = ldapTestLookupUsername;
    }

    /**
     * Returns the stored ordinal: 0 for surnameCommaLastName, 1 for firstNameSpaceLastName. Only
     * these occur, since the sole setter takes the enum; map back with
     * FULL_NAME_FORMAT.values()[n]. The getter returns int while the setter takes the enum, so
     * JavaBeans introspection does not pair them into one writable property.
     */
    public int getFullNameFormat()
    {
        return fFullNameFormat;
    }

    /**
     * Stores the ordinal of the given format.
     *
     * @param theFullNameFormat the full name format to set
     */
    public void setFullNameFormat(final FULL_NAME_FORMAT theFullNameFormat)
    {
        // A null format throws NullPointerException on ordinal().
        fFullNameFormat = theFullNameFormat.ordinal();
    }

    /**
     * The accessor names, not the field, give the bean property name
     * "ldapUserGroupMembershipAttr".
     */
    public void setLdapUserGroupMembershipAttr(String groupMembershipAttr)
    {
        fGroupMembershipAttr = groupMembershipAttr;
    }

    public String getLdapUserGroupMembershipAttr()
    {
        return fGroupMembershipAttr;
    }

    /**
     * @param theEquivalentMailDomains the Equivalent email domains
     */
    public void setEquivalentMailDomains(String theEquivalentMailDomains)
    {
        // Stored as one comma-separated string, such as "a.com, b.com"; it is split only when
        // read.
        fEquivalentMailDomains = theEquivalentMailDomains;
    }

    /**
     * @return the Equivalent mail domains
     */
    public String[] getEquivalentMailDomains()
    {
        // Returns null when unset; otherwise a fresh array on each call. Example: "a.com, b.com"
        // gives ["a.com", "b.com"].
        String[] equiv = null;
        if (fEquivalentMailDomains != null)
        {
            // split drops trailing empty entries but keeps inner ones: "a.com,,b.com," gives
            // ["a.com", "", "b.com"].
            equiv = fEquivalentMailDomains.split(",");
            for (int i = 0; i < equiv.length; i++)
            {
                // Removes spaces around each domain in place, so " b.com" becomes "b.com".
                equiv[i] = equiv[i].trim();
            }
        }
        return equiv;
    }

    /**
     * Set the ldap mail aliases field
     *
     * @param ldapMailAliasAttr the ldap attribute that contains additional mail aliases.
     */
    public void setLdapProxyAddressesAttr(String ldapMailAliasAttr)
    {
        fProxyAddressesAttr = ldapMailAliasAttr;
    }

    /**
     * Get the ldap attribute that contains additional mail aliases.
     */
    public String getLdapProxyAddressesAttr()
    {
        return fProxyAddressesAttr;
    }

    /**
     * Get the ID of the directory
     *
     * @return The ID
     */
    public int getID()
    {
        // Under JavaBeans naming, this accessor pair forms a property called "ID", not "entityID".
        return fEntityID;
    }

    /**
     * Set the ID of the directory
     *
     */
    public void setID(final int theID)
    {
        fEntityID = theID;
    }

    /**
     * Set the order of the directory
     *
     * @param sortOrder The sort order
     */
    public void setSortOrder(final int sortOrder)
    {
        fSortOrder = sortOrder;
    }

    /**
     * Get the order of the directory
     *
     * @return The sort order
     */
    public int getSortOrder()
    {
        return fSortOrder;
    }

    /**
     * Get the distribution list address regular expression
     *
     * @return The regular expression
     */
    public String getDlAddressRegexp()
    {
        return fDlAddressRegexp;
    }

    /**
     * Set the distribution list address regular expression
     *
     * @param groupAddressRegexp The regular expression
     */
    public void setDlAddressRegexp(final String groupAddressRegexp)
    {
        fDlAddressRegexp = groupAddressRegexp;
    }

    /**
     * @return the fPreferredUserDirectoryForCreate
     */
    public Long getPreferredUserDirectoryForCreate()
    {
        return fPreferredUserDirectoryForCreate;
    }

    /**
     * @param directory the fPreferredUserDirectoryForCreate to set
     */
    public void setPreferredUserDirectoryForCreate(Long directory)
    {
        this.fPreferredUserDirectoryForCreate = directory;
    }

}
