package com.rentavan.jira.emh.module.idprovider;

import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.IAlternateUserIDLookup;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Supports the simplistic lookup of an JIRA-User, directly off
 * the match of their email address to a mail header email address inbound to JIRA.
 */
public class DefaultEmailUserLookup implements IAlternateUserIDLookup {
    private static final Logger LOG = Logger.getLogger(DefaultEmailUserLookup.class);
    private InternetAddress fSearchEmail;
    private EMHMailAndUserUtils fMailUtils;

    /**
     * Construction is private, so instances never come from plain `new` outside this class.
     */
    private DefaultEmailUserLookup() {
        LOG.debug("default id lookup impl created");
    }

    @Override
    public void setConfiguration(IJEMHRuntimeConfig config) {
        fMailUtils = new EMHMailAndUserUtils(config);
    }

    @Override
    public void setEmailAddress(InternetAddress address) {
        this.fSearchEmail = address;
    }

    @Override
    public String getAlternateUserIDForEmail() {
        // Both setConfiguration and setEmailAddress must run first, or this throws
        // NullPointerException. Returns null when no JIRA user has this address.
        ApplicationUser u = fMailUtils.getUserByValue(fSearchEmail.getAddress());
        String userID = null;
        if (u != null) {
            userID = u.getName();
        }
        return userID;
    }

    /**
     * Get the full name given with the email
     * address we've been asked to lookup
     *
     * @return The personal name of the address
     * (if no personal name is present we fall back to the email address)
     */
    @Override
    public String getUsersFullName() {
        LOG.debug("get full name from email: " + fSearchEmail.getAddress());
        String fullName = fSearchEmail.getPersonal();
        if (fullName == null || fullName.trim().length() == 0) {
            LOG.debug("falling back to using email address for name");
            fullName = fSearchEmail.getAddress();
        }
        return fullName;
    }

    @Override
    public String[] getEmailAliases() {
        // Returns null, not an empty array, as this lookup knows of no aliases.
        return null;
    }

    /**
     * Check whether the given userID is for an enabled user
     *
     * @return Always true
     */
    @Override
    public boolean isUserEnabled(String userID) {
        return true;
    }

    /**
     * @return The email address that we're searching on
     */
    @Override
    public String getUsersPrimaryEmail() {
        return fSearchEmail.getAddress();
    }
}
