/*
 * Resolves a mail sender to a directory user through an LDAP lookup utility and answers that
 * user's ID, aliases, primary email and full name. setEmailAddress fixes the sender and
 * setConfiguration supplies the equivalent domains. getAlternateUserIDForEmail creates the shared
 * static lookup utility that every other lookup method uses, so it has to run before them. Users
 * that are found are cached per sender address for the life of the instance.
 */
package com.rentavan.jira.emh.engine;

import com.dolby.confluence.net.ldap.LDAPException;
import com.dolby.confluence.net.ldap.LDAPLookupUtil;
import com.dolby.confluence.net.ldap.LDAPUser;
import com.rentavan.jira.emh.service.EMHConfiguration;

import java.util.HashMap;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class LDAPAlternateUserIDLookup implements IAlternateUserIDLookup
{
    private final static Logger LOG = Logger.getLogger(LDAPAlternateUserIDLookup.class);
    /**
     * Cache of directory users keyed by sender address, and entries are never removed. The ID,
     * alias and primary email lookups cache only users that were found, so an unknown sender is
     * looked up again on each call.
     */
    private final HashMap<String, LDAPUser> emailUserMap = new HashMap<String, LDAPUser>();
    /**
     * Static, so it is shared by every instance and replaced with a new utility on each
     * getAlternateUserIDForEmail call.
     */
    private static LDAPLookupUtil lookup;
    private InternetAddress defaultUserLookupAddress;
    private String senderEmailAddress;
    private EMHConfiguration fConfig;

    public LDAPAlternateUserIDLookup()
    {
        LOG.debug("Created LDAPAlternateUserIDLookup");
    }

    /**
     * The address must not be null. Only its address part is kept, and that is the cache key for
     * all lookups.
     */
    public void setEmailAddress(final InternetAddress internetAddress)
    {
        this.defaultUserLookupAddress = internetAddress;
        this.senderEmailAddress = this.defaultUserLookupAddress.getAddress();
    }

    /**
     * Returns the directory user ID for the sender, or null when no sender is set or no user
     * matches. Failure to create the lookup utility, or a failed lookup, is thrown as
     * EmailLookupException. setConfiguration must be called first because the equivalent domains
     * come from fConfig.
     */
    public String getAlternateUserIDForEmail() throws EmailLookupException
    {
        try
        {
            lookup = new LDAPLookupUtil();
            LOG.debug("Created lookup util");
        }
        catch (LDAPException e)
        {
            e.printStackTrace();
            LOG.fatal("failed to initialse LDAP Lookup utility: " + e.getLocalizedMessage());
            throw new EmailLookupException("failed to initialse LDAP Lookup utility:", e);
        }

        String id = null;

        if (this.senderEmailAddress != null)
        {
            try
            {
                LDAPUser aUser = emailUserMap.get(senderEmailAddress);
                if (aUser == null)
                {
                    aUser = lookup.getUserDetailsByEmailAddress(senderEmailAddress, fConfig.getEquivalentDomains());
                    if (aUser != null)
                    {
                        emailUserMap.put(senderEmailAddress, aUser);
                    }
                    else
                    {
                        LOG.warn("unable to find user by email address: " + senderEmailAddress);
                    }
                }
                if (aUser != null)
                {
                    id = aUser.getUserId();
                }
            }
            catch (final LDAPException e)
            {
                e.printStackTrace();
                LOG.error("Failed to lookup user ID by email address [" + this.senderEmailAddress + "]: "
                        + e.getLocalizedMessage());
                throw new EmailLookupException("Failed to lookup user ID by email address:", e);
            }

        }
        return id;
    }

    /**
     * Looks the sender up without equivalent domains, unlike the ID lookup. Returns null when
     * there is no sender or no user, or on an LDAP error, which is only logged.
     */
    public String[] getEmailAliases()
    {
        String[] aliases = null;
        if (this.senderEmailAddress != null)
        {
            try
            {
                LDAPUser aUser = emailUserMap.get(senderEmailAddress);
                if (aUser == null)
                {
                    aUser = lookup.getUserDetailsByEmailAddress(senderEmailAddress);
                    if (aUser != null)
                    {
                        emailUserMap.put(senderEmailAddress, aUser);
                    }
                }
                if (aUser != null)
                {
                    aliases = aUser.getMailAliases();
                }
            }
            catch (final LDAPException e)
            {
                e.printStackTrace();
                LOG.error("Failed to lookup user ID by email address [" + this.senderEmailAddress + "]: "
                        + e.getLocalizedMessage());
            }

        }
        return aliases;
    }

    public String getUsersPrimaryEmail()
    {
        String addr = null;
        if (senderEmailAddress != null)
        {
            LDAPUser aUser = emailUserMap.get(senderEmailAddress);
            if (aUser == null)
            {
                try
                {
                    aUser = lookup.getUserDetailsByEmailAddress(senderEmailAddress, fConfig.getEquivalentDomains());
                    if (aUser != null)
                    {
                        LOG.info("found user:" + aUser.getUserId());
                        emailUserMap.put(senderEmailAddress, aUser);
                    }
                }
                catch (LDAPException e)
                {
                    e.printStackTrace();
                }
            }
            if (aUser != null)
            {
                addr = aUser.getEmail();
            }
            else
            {
                // When no directory user is found, or the lookup failed, the sender's own address
                // is returned instead.
                addr = senderEmailAddress;
            }
        }
        return addr;
    }

    public String getUsersFullName()
    {
        String fullName = null;
        if (this.senderEmailAddress != null)
        {
            try
            {
                LDAPUser aUser = emailUserMap.get(senderEmailAddress);
                if (aUser == null)
                {
                    // This lookup uses getUserDetails rather than the by-email-address search the
                    // other methods use.
                    aUser = lookup.getUserDetails(senderEmailAddress);
                    emailUserMap.put(senderEmailAddress, aUser);
                }
                if (aUser != null)
                {
                    fullName = aUser.getFullName();
                }
            }
            catch (final LDAPException e)
            {
                e.printStackTrace();
                LOG.error("Failed to lookup user FullName by email address [" + this.senderEmailAddress + "]: "
                        + e.getLocalizedMessage());
            }
        }
        return fullName;
    }

    /**
     * Delegates to the shared lookup utility, so it depends on getAlternateUserIDForEmail having
     * created it.
     */
    public boolean isUserEnabled(final String userID)
    {
        return lookup.isUserEnabled(userID);
    }

    @Override
    public void setConfiguration(final EMHConfiguration configuration)
    {
        this.fConfig = configuration;
    }
}
