/*
 * Copies the settings of an LDAP configuration bean field by field into an LdapDetailsDTO, using
 * static calls only. On the way, the free-text additional parameters are parsed into a map by
 * parseAdditionalParams. The preferred user directory string is converted to a Long, but only when
 * it is present.
 */
package com.rentavan.jira.emh.net.ldap;

import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to set LDAP details into the LdapDetailsDTO
 *
 */
public class DTObuilder
{

    private DTObuilder()
    {
        // Throwing here, not just keeping the constructor private, means an instance made through
        // reflection also fails.
        throw new IllegalStateException("Utility class");
    }

	/**
	 * This method pulls out the LDAP details from the input ldap config bean and
	 * sets them into the transfer LdapDetailsDTO.
	 *
	 * @param	ldapConfig which contains LDAP details
	 * @param	dto	LdapDetailsDTO for details relevant to the LDAP connection.
	 */
	public static void updateDto(UILDAPConfigBean ldapConfig, LdapDetailsDTO dto)
	{
		// The dto passed in is changed in place. Both arguments are dereferenced directly, so a
		// null for either throws NullPointerException.
		dto.setLdapConfigName(ldapConfig.getLdapConfigName());
		dto.setLdapHostname(ldapConfig.getHostname());
		dto.setLdapPort(ldapConfig.getPort());
		dto.setLdapUseSSL(ldapConfig.isUseSSL());
		dto.setLdapUsername(ldapConfig.getUsername());
		dto.setLdapPassword(ldapConfig.getPassword());
		dto.setLdapBaseDN(ldapConfig.getBaseDN());
		dto.setLdapAdditionalUserDN(ldapConfig.getAdditionalUserDN());
		dto.setLdapAdditionalGroupDN(ldapConfig.getAdditionalGroupDN());
		// The DTO always gets a map here, never the raw text. A null or empty parameter string
		// yields an empty map.
		dto.setLdapAdditionalParams(parseAdditionalParams(ldapConfig.getAdditionalParams()));
		dto.setLdapObjectClass(ldapConfig.getObjectClass());
		dto.setLdapObjectFilter(ldapConfig.getObjectFilter());
		dto.setLdapUserAttr(ldapConfig.getUsernameAttr());
		dto.setLdapUserRDNAttr(ldapConfig.getUserRDNAttr());
		dto.setLdapUserFirstNameAttr(ldapConfig.getUserFirstNameAttr());
		dto.setLdapUserLastNameAttr(ldapConfig.getUserLastNameAttr());
		dto.setLdapUserDisplayNameAttr(ldapConfig.getUserDisplayNameAttr());
		dto.setLdapUserEmailAttr(ldapConfig.getUserEmailAttr());
		dto.setLdapUserPasswordAttr(ldapConfig.getUserPasswordAttr());
		dto.setLdapUsePagedResults(ldapConfig.isUsePagedResults());
		dto.setLdapResultsPerPage(ldapConfig.getResultsPerPage());
		dto.setLdapSearchTimeout(ldapConfig.getSearchTimeout());
		dto.setLdapConnectionTimeout(ldapConfig.getConnectionTimeout());
		dto.setLdapTestLookupUsername(ldapConfig.getTestLookupUsername());
		dto.setLdapUserGroupMembershipAttr(ldapConfig.getGroupMembershipAttr());
		dto.setDlFilter(ldapConfig.getDlFilter());
		dto.setDlExpandAttr(ldapConfig.getDlExpandAttr());
		dto.setEquivalentMailDomains(ldapConfig.getEquivalentMailDomains());
		dto.setLdapProxyAddressesAttr(ldapConfig.getProxyAddressesAttr());
		dto.setID(ldapConfig.getID());

		// When no preferred directory is set, the DTO's existing value is left as it is. A
		// non-numeric string makes Long.valueOf throw NumberFormatException and stops the copy.
		if (ldapConfig.getPreferredUserDir() != null) {
       		dto.setPreferredUserDirectoryForCreate(Long.valueOf(ldapConfig.getPreferredUserDir()));
        }

	}

	/**
	 * Reads one key=value pair per line and trims both sides. For example, "a = 1\nb=x=y\nc" gives
	 * {a=1, b=x=y}. The split limit of 2 keeps later '=' signs in the value, and "c" is dropped. A
	 * repeated key keeps its last value, and trimming also removes a trailing '\r' from Windows
	 * line endings.
	 */
	public static Map<String, String> parseAdditionalParams(String params)
	{
		Map<String, String> additionalParams = new HashMap<>();
		if (params != null && !params.isEmpty()) {
			String[] propertyRows = params.split("\n");
			for (String propertyRow : propertyRows)
			{
				String[] property = propertyRow.split("=", 2);
				// Lines with no '=' are skipped, and blank lines fall into this case too.
				if (property.length < 2) {
					continue;
				}
				additionalParams.put(property[0].trim(), property[1].trim());
			}
		}
		return additionalParams;
	}
}
