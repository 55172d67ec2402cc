package com.rentavan.jira.emh.api.ldap;

import java.util.Set;

/**
 * An interface to store distribution group membership.
 *
 * Holds the group address, the user keys and member addresses belonging to the group,
 * and the LDAP configuration the group was resolved through.
 */
public interface IJEMHCachedLDAPDistGroupMembers
{
    String getGroupAddress();
    void setGroupAddress(String address);
    
    Set<String> getUserKeys();
    void setUserKeys(Set<String> usernames);

    Set<String> getMemberAddresses();
    void setMemberAddresses(Set<String> addresses);

    /**
     * Ties the cached membership to the LDAP configuration it was resolved through, so entries
     * from different configurations can be told apart.
     */
    int getLdapConfigId();
    void setLdapConfigId(int ldapId);
}
