/*
 * Declares management of LDAP configurations keyed by int id: installing one from an InputStream
 * as an LdapItemBean, validating, updating and deleting them, then querying against a config id
 * and flushing a group cache. Three of the four query methods declare RemoteException.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.export.beans.LdapItemBean;
import com.rentavan.jira.emh.api.integration.beans.LDAPQueryResultList;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ITLDAPManager {

    LdapItemBean installConfig(InputStream input) throws RemoteException;

    void deleteConfig(int id);

    void deleteAllLdapConfigs();

    /**
     * Returns a String-to-String map rather than a boolean, and takes a name separately from the
     * DTO.
     */
    Map<String, String> validateLdapConfigurationValid(LdapDetailsDTO configuration, String sName);

    void updateConfig(LdapItemBean bean) throws Exception;

    /**
     * The result nests three levels: an outer String key, an inner String key, then a List of
     * Object values for each inner key.
     */
    Map<String, Map<String, List<Object>>> query(int id, String query, String[] returnAttributes) throws RemoteException;

    Set<ApplicationUser> queryDistListMembership(int id, String[] memberOf, String[] objectClassName, String[] returnAttributes, int nestedLevels) throws RemoteException;

    /**
     * Takes a long start offset and returns an LDAPQueryResultList, unlike query, which returns
     * the whole nested map.
     */
    LDAPQueryResultList queryGroupMembership(int id, String groupDN, String[] attributesToReturn, String[] objectClassFilters, long start) throws RemoteException;

    IJEMHCachedLDAPDistGroupMembers queryDistListAddress(int configId, String to);

    void flushLDAPGroupCache();
}
