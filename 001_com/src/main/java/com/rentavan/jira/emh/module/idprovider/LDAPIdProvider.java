/*
 * Resolves an email address to a user by querying each LDAP directory configured in the runtime
 * config, in list order. For each config it builds a fresh LDAPLookupUtil and passes it the
 * address and that config's equivalent mail domains. The first config that returns a user ends the
 * search. A config whose lookup throws is logged and skipped, so one unreachable directory does
 * not block the others.
 */
package com.rentavan.jira.emh.module.idprovider;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHUser;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.extension.idprovider.IJEMHAlternateIdProvider;
import com.rentavan.jira.emh.module.AbstractBundledProvider;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.net.ldap.LDAPException;
import com.rentavan.jira.emh.net.ldap.LDAPLookupUtil;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Supports lookup of a user based on email address, by consulting an LDAP
 * directory using configuration defined in JEMH.
 */
public class LDAPIdProvider extends AbstractBundledProvider implements IJEMHAlternateIdProvider, InternalModuleMarker {
    private static final Logger LOG = Logger.getLogger(LDAPIdProvider.class);
    public static final String LDAP_PROVIDER_KEY = "rentavan-ldap";
    /**
     * Handed to every LDAPLookupUtil this provider creates; the same instance is shared by all
     * lookups.
     */
    private final JEMHDataService fJEMHDataService;

    public LDAPIdProvider(JEMHDataService dataService) {
        this.fJEMHDataService = dataService;
    }

    @Override
    public String getName() {
        return "LDAP Alternate ID Provider";
    }

    @Override
    public IJEMHUser getUserByEmail(IJEMHRuntimeConfig config, String emailAddress) {
        IJEMHUser ldapUser = null;
        List<LdapDetailsDTO> dtos = config.getLdapConfigs();
        LOG.info("Looking up user by email: " + emailAddress);
        // An empty config list skips the loop and returns null. When every config misses or
        // throws, the result also stays null, because a non-null result would already have ended
        // the loop.
        for (Iterator<LdapDetailsDTO> iterator = dtos.iterator(); iterator.hasNext(); ) {
            try {
                LdapDetailsDTO aDto = iterator.next();
                LDAPLookupUtil llu = new LDAPLookupUtil(aDto, fJEMHDataService);
                // Each config carries its own equivalent domains, so alias matching is scoped per
                // directory rather than merged across configs as in the default provider.
                ldapUser = llu.getUserDetailsByEmailAddress(emailAddress, aDto.getEquivalentMailDomains());
                if (ldapUser != null) {
                    LOG.debug("Located a user for <" + emailAddress + "> through LDAP config #" + aDto.getID()
                            + ": " + aDto.getLdapConfigName());
                    break;
                }
            } catch (LDAPException e) {
            /*
             * Keep iterating around LDAP configurations if lookup fails on one,
             * a user account could exist in >1 LDAP domain.
             */
                LOG.error("LDAPException Failed to lookup user through address ["
                        + emailAddress + "] : " + e.getLocalizedMessage(), e);
                // The continue is what lets a later directory still supply the user after this one
                // failed; each of the three handlers only logs and moves on.
                continue;
            } catch (IOException ioe) {
                LOG.error("IOException Failed to lookup user through address ["
                        + emailAddress + "]" + ioe.getLocalizedMessage(), ioe);
                continue;
            } catch (JEMHEncryptionException jee) {
                LOG.error("JEMHEncryptionException Failed to lookup user as LDAP credentials could not be decrypted " +
                        jee.getLocalizedMessage(), jee);
                continue;
            }
        }
        return ldapUser;
    }

    @Override
    public String getKey() {
        return LDAP_PROVIDER_KEY;
    }

    public String getDescription() {
        return "LDAP based lookup of email address, catering for Exchange proxyAddresses 'email aliases'";
    }

    public String getStatus() {
        return "OK"; // TODO Could report against encryption situation
    }

    public boolean isUsable() {
        return true;
    }
}
