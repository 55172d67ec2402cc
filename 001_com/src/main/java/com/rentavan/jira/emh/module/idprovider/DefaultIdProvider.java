/*
 * Resolves an inbound email address to a Jira user through Jira's user-by-email lookup and wraps
 * any match as an IJEMHUser. The public getUserByEmail first tries the address as given. If that
 * finds nobody, it keeps the part before "@" and retries it with each equivalent mail domain taken
 * from every LDAP config in the runtime config. The private helper wraps each Jira lookup in the
 * thread-local pre/post calls, so every lookup, including each retry, runs inside that bracket.
 */
package com.rentavan.jira.emh.module.idprovider;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHUser;
import com.rentavan.jira.emh.api.LDAPUser;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.extension.idprovider.IJEMHAlternateIdProvider;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.module.AbstractBundledProvider;
import com.rentavan.jira.emh.module.InternalModuleMarker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Supports lookup of a user based on email address, by calling JIRA UserUtils
 * library directly.
 */
public class DefaultIdProvider extends AbstractBundledProvider implements IJEMHAlternateIdProvider, InternalModuleMarker {
    private static final Logger LOG = Logger.getLogger(DefaultIdProvider.class);

    @Override
    public String getName() {
        return "Default (jira) ID Provider";
    }

    /**
     * Returns the first Jira user whose email equals the address, or null when the lookup returns
     * null or an empty list.
     */
    private ApplicationUser getUserByEmail(String emailAddress) {
        ApplicationUser userObj = null;

        // preCall must pair with the postCall in the finally block, so the thread-local setup is
        // undone even if the lookup throws.
        JiraThreadLocalUtils.preCall();
        try {
        List<ApplicationUser> matches = UserUtils.getUsersByEmail(emailAddress);
        if (matches != null && !matches.isEmpty()) {
            // With several matches the first in list order wins; the full list is only logged, so
            // which user is chosen depends on the order Jira returns.
            userObj = matches.get(0);
            if (matches.size() > 1) {
                // still log it
                LOG.info("Email address [" + emailAddress + "] is matched to " + matches.size()
                        + " users (will use first) : " + EMHStringUtils.toCSV(matches));
                LOG.info("Associated email address [" + emailAddress + "] with " + userObj.getName());
            }
        }
        } finally {
            JiraThreadLocalUtils.postCall();
        }

        return userObj;
    }

    @Override
    public IJEMHUser getUserByEmail(IJEMHRuntimeConfig configuration, String email) {

        // for convenience, collect all the configured alt-domains over all configs, into one set
        Set<String> equivalentDomainsOverConfigs = new HashSet<String>();
        // Domains from all LDAP configs are merged into one set, so a domain listed in two configs
        // is tried only once; configs with a null or empty domain array add nothing.
        List<LdapDetailsDTO> selectedConfigs = configuration.getLdapConfigs();
        for ( Iterator<LdapDetailsDTO> iterator = selectedConfigs.iterator(); iterator.hasNext(); ) {
            LdapDetailsDTO aDTO = iterator.next();
            String[] eq = aDTO.getEquivalentMailDomains();
            if (eq != null && eq.length > 0) {
                Collections.addAll(equivalentDomainsOverConfigs, eq);
            }
        }

        IJEMHUser jemhUser = null;
        LOG.info("Looking up user by email: " + email);
        if (isValidEmail(email)) {
            ApplicationUser jiraUser = getUserByEmail(email);
            if (jiraUser == null && !equivalentDomainsOverConfigs.isEmpty()) {
                // no match on the address as given
                // so try any aEquivalentMailDomains too
                String[] parts = email.split("@");
                String id = parts[0]; // the identity part of the address
                for (String anEquivalentDomain : equivalentDomainsOverConfigs) {
                    String tentativeEmail = id + "@" + anEquivalentDomain;
                    if (isValidEmail(tentativeEmail)) {
                        LOG.info("Testing tentative alias email : " + tentativeEmail);
                        jiraUser = getUserByEmail(tentativeEmail);
                        if (jiraUser != null) {
                            LOG.info("Matched alternate domain [" + anEquivalentDomain + "], found user: " + jiraUser.getName());
                            break;
                        }
                    } else {
                        LOG.info("NOT attempting lookup of invalid format email : "+tentativeEmail);
                    }
                }
            }
            // A match from either the direct or the alias lookup is wrapped the same way; no match
            // leaves the result null.
            if (jiraUser != null) {
                jemhUser = new LDAPUser(jiraUser);
            }
        } else {
            LOG.info("Not a valid email: " + email);
        }

        return jemhUser;
    }

    private boolean isValidEmail(String email) {
        return email != null && email.trim().length()>2 && email.contains("@");
    }

    public String getDescription() {
        return "Default email/name based configuration for ID (configured through JEMH)";
    }

    @Override
    public String getKey() {
        return "rentavan-defaultid";
    }

    public String getStatus() {
        return "OK";
    }

    public boolean isUsable() {
        return true;
    }

}
