package com.rentavan.jira.emh.api;

import java.util.List;
import java.util.Map;

/**
 * Interface for LDAP interaction
 *
 */
public interface IJEMHLdapVelocityContextUtil {

	/**
	 * Indicates whether LDAP is setup
	 * <p>
	 * <strong>NOTE</strong>
	 * <p>
	 * some of the methods in this interface are only available if LDAP integration is setup
	 * @return True if setup
	 */
	boolean isSetup();

	/**
	 * Do you have your own LDAP parameters?
	 * <p>
	 * <strong>NOTE</strong>
	 * <p>
	 * some of the methods in this interface are only available if LDAP integration is setup
	 * @param ldapDetails optional {@link LdapDetailsDTO} instance giving details of your LDAP setup
	 */
	void initWithConfig(LdapDetailsDTO ldapDetails);

	/**
	 * Queries LDAP to see if the supplied username is present in LDAP and returns it's user object
	 * Or null if no a record was not found
	 * @param username to query
	 */
	LDAPUser getUserDetails(String username);

	/**
	 * Queries LDAP to see if the supplied emailAddress matches records in LDAP and returns a user object
	 * Or null if no records were found
	 * @param emailAddress to query
	 */
	LDAPUser getUserDetailsByEmailAddress(String emailAddress);

	/**
	 * Interface to get a wildcard search going for a LDAP attribute
	 * @param query
	 */
	List<LDAPUser> searchWildcarded(String query);

	/**
	 * Gets the specified named attributes for a user object represented by the supplied DN
	 * @param dn of user to get LDAP properties for
	 * @param attrs - An array of attributes to retrieve
	 * @return A Map using upper case string key names for each requested attribute
	 * i.e. map("KEY") now returns list("value1","value2",..)
	 */
	Map<String, List<Object>> getUserAttributes(final String dn, final String []attrs);

	/**
	 * Gets the specified named attributes for a user object represented by the supplied DN
	 * @param dn of user to get LDAP properties for
	 * @param attrs - A list of strings denoting the attributes to retrieve
	 * @return A Map using upper case string key names for each requested attribute
	 * i.e. map("KEY") now returns list("value1","value2",..)
	 */
	Map<String, List<Object>> getUserAttributes(final String dn, final List<String> attrs);

	/**
	 * performs generic search against LDAP
	 */
	Map<String, Map<String,List<Object>>> search(String base, String[] filter, int scope);

	/**
	 * Method that performs distribution group expansion based on LDAP lookups. This method expects an email
	 * address only and should not be presented with other forms of distribution group identifiers.
	 *
	 * @param distributionGroupIdentifier - email address to expand into email addresses
	 * @return List of Strings representing email addresses for the distribution group
	 */
	public List<String> expandDistributionGroupAddress(String distributionGroupIdentifier);
}
