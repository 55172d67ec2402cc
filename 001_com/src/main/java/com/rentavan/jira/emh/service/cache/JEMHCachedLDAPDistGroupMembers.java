/*
 * Records the resolved membership of one group address under an LDAP config id: the matching user
 * keys and member addresses. It is serializable and mutable through plain setters.
 */
package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;

import java.io.Serializable;
import java.util.Set;

public class JEMHCachedLDAPDistGroupMembers implements IJEMHCachedLDAPDistGroupMembers,
        Serializable
{
    private static final long serialVersionUID = -760781690150465817L;

    private int ldapConfigId;
    private String groupAddress;
    private Set<String> userKeys;
    private Set<String> memberAddresses;

    /**
     * Stores both sets by reference without copying, so changes the caller makes to them later
     * also show in this record. Null sets are kept as null.
     */
    public JEMHCachedLDAPDistGroupMembers(int ldapConfigId, String groupAddress, Set<String> userKeys,
            Set<String> memberAddresses)
    {
        this.ldapConfigId = ldapConfigId;
        this.groupAddress = groupAddress;
        this.userKeys = userKeys;
        this.memberAddresses = memberAddresses;
    }

    /**
     * Returns the live set held here, so adding to or removing from it alters the cached record;
     * the same applies to getMemberAddresses.
     */
    @Override
    public Set<String> getUserKeys()
    {
        return userKeys;
    }

    public void setUserKeys(Set<String> userKeys)
    {
        this.userKeys = userKeys;
    }

    @Override
    public int getLdapConfigId()
    {
        return ldapConfigId;
    }

    public void setLdapConfigId(int ldapConfigId)
    {
        this.ldapConfigId = ldapConfigId;
    }

    @Override
    public String getGroupAddress()
    {
        return groupAddress;
    }

    public void setGroupAddress(String groupAddress)
    {
        this.groupAddress = groupAddress;
    }

    @Override
    public Set<String> getMemberAddresses()
    {
        return memberAddresses;
    }

    public void setMemberAddresses(Set<String> memberAddresses)
    {
        this.memberAddresses = memberAddresses;
    }
}
