package com.rentavan.jira.emh.net.ldap;

import com.rentavan.jira.emh.api.IJEMHUser;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class is responsible for validating the LDAP parameters, however to do so it needs to
 * test the parameters supplied for a valid connection but also test for valid search criteria by
 * doing a search on the LDAP server.
 */
public class LdapValidator
{
    private final static Logger LOG = Logger.getLogger(LdapValidator.class);

    private LdapDetailsDTO fDto;
    private LDAPLookupUtil fLookup;
    private final JEMHDataService fJEMHDataService;

    public LdapValidator(LdapDetailsDTO dto, JEMHDataService dataService)
    {
        this.fDto = dto;
        fJEMHDataService = dataService;
    }

    /**
     * This tests valid parameters with the user retrieval testing connectivity to the LDAP server along with some valid
     * search criteria.
     * @return true if the configured test lookup user was found
     * @throws LDAPException if the test lookup user is not found
     * @throws IOException
     * @throws JEMHEncryptionException
     */
    public boolean validateLdapServer()
            throws LDAPException, IOException, JEMHEncryptionException {
        // Only this method sets fLookup, so it must run before getLdapUserByName or
        // getLdapUserByEmail.
        fLookup = new LDAPLookupUtil(fDto, fJEMHDataService);
        IJEMHUser anLdapUser = null;

        // With no test username configured, no search is made here and false is returned without
        // an exception.
        if (fDto.getLdapTestLookupUsername() != null) {
            anLdapUser = fLookup.getUserDetails(fDto.getLdapTestLookupUsername());

            if (anLdapUser == null) {
                throw new LDAPException("Test ldap user (" + fDto.getLdapTestLookupUsername() + ") not found.");
            }

            String userStr =
                    "userId='" + anLdapUser.getUserId()
                            + "', firstName='" + anLdapUser.getFirstName()
                            + "', fullName='" + anLdapUser.getFullName()
                            + "', mail='" + anLdapUser.getEmail() + "'";
            LOG.info("Found user: " + userStr);
        }
        return (anLdapUser != null);

    }

    /**
     * Relies on fLookup from an earlier validateLdapServer call.
     */
    public IJEMHUser getLdapUserByName(String tUsername) throws LDAPException, IOException, JEMHEncryptionException {
        return fLookup.getUserDetails(tUsername);
    }

    /**
     * Relies on fLookup from an earlier validateLdapServer call.
     */
    public IJEMHUser getLdapUserByEmail(String address) throws LDAPException, IOException, JEMHEncryptionException {
        return fLookup.getUserDetailsByEmailAddress(address);
    }

}
