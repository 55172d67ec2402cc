/*
 * Resolves an inbound email sender to a Jira user name, a primary address, or an account-validity
 * answer by consulting pluggable IAlternateUserIDLookup providers named in the EMH configuration.
 * Each public method builds a fresh provider list through getAlternateEmailUserLookups, which
 * falls back to DefaultEmailUserLookup when no configured provider loads, and then feeds the
 * address to each provider in list order. findUserByEmail also scans every Jira user, matching on
 * exact email, equivalent domains, user name, provider id or provider aliases. The domain list and
 * class names are read once at construction, while the configuration object itself is handed to
 * each new provider.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.core.user.UserUtils;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.opensymphony.user.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class EmailAliasHelper
{
    private static final Logger LOG = Logger.getLogger(EmailAliasHelper.class);
    /**
     * Fully qualified provider class names; when this is null or empty, or when every entry is
     * null or fails to load, only the default provider is used.
     */
    private String[] fAlternateIDLookupClassList = null;
    /**
     * Domains treated as interchangeable when the local parts of two addresses match; a null value
     * turns that matching off.
     */
    private final String[] fEquivalentDomains;
    
    private final EMHConfiguration fConfig;
    
    public EmailAliasHelper(EMHConfiguration config)
    { 
        fConfig = config;
        fEquivalentDomains = config.getEquivalentDomains();
        fAlternateIDLookupClassList = config.getAlternateUserIDLookupClassList();
    }

    /**
     * Instantiates providers by reflection on every call, so each caller gets new objects with no
     * state from a previous address. A class name that is null, missing or cannot be instantiated
     * is logged and skipped, and the remaining names are still tried. The default is added only
     * when no provider was created at all, so one working custom class replaces the default
     * entirely.
     */
    private List<IAlternateUserIDLookup> getAlternateEmailUserLookups()
    {
        IAlternateUserIDLookup aLookup = null;
        List<IAlternateUserIDLookup> lookups = new ArrayList<IAlternateUserIDLookup>(); 
    
        if (fAlternateIDLookupClassList != null) {
            for (int i = 0; i < fAlternateIDLookupClassList.length; i++) {
                
                String alternateIDLookupClass = fAlternateIDLookupClassList[i];
                try
                {
                    if (alternateIDLookupClass != null)
                    {
                        LOG.debug("Loading alternateIDLookup class: " + alternateIDLookupClass);
                        // Class.forName loads through this class's loader and runs static
                        // initializers; newInstance then needs an accessible no-argument
                        // constructor.
                        final Class<?> providerClass = Class.forName(alternateIDLookupClass);
                        if (providerClass != null)
                        {
                            aLookup = (IAlternateUserIDLookup) providerClass.newInstance();
                            
                            if (aLookup == null)
                            {
                                LOG.warn("Unable to lookup alternateIDLookup class: "
                                        + alternateIDLookupClass + ", using Default.");
                            }
                            else
                            {
                                // Each provider receives the configuration before it is added, so
                                // it can read its own properties before any lookup.
                                aLookup.setConfiguration(fConfig);
                                lookups.add(aLookup);
                            }
                        }
                        else
                        {
                            LOG.warn("Unable to load alternateIDLookup class: " + alternateIDLookupClass
                                    + ", using Default");
                        }
                    }
                    else
                    {
                        LOG.debug("No alternateIDLookup class set, using default impl: "
                                    + DefaultEmailUserLookup.class);
                    }
                }
                catch (NoClassDefFoundError ncdfe)
                {
                    LOG.error("ClassNotFoundException - The Alternate ID lookup class was not found (will use default): "
                                        + alternateIDLookupClass);
                    ncdfe.printStackTrace();            
                }           
                catch (ClassNotFoundException cnfe)
                {
                    LOG.error("ClassNotFoundException - The Alternate ID lookup class was not found (will use default): "
                                + alternateIDLookupClass);
                    cnfe.printStackTrace();            
                }
                catch (InstantiationException e)
                {
                    LOG.error("InstantiationException - The Alternate ID lookup class was not found (will use default): "
                                + alternateIDLookupClass);
                    e.printStackTrace();            
                }
                catch (IllegalAccessException e)
                {
                    LOG.error("IllegalAccessException - The Alternate ID lookup class was not found (will use default): "
                                + alternateIDLookupClass);
                    e.printStackTrace();            
                }
            }
        }
        
        // Fallback for a null or empty class list, or when every entry failed.
        if (lookups.size() == 0)
        {
            aLookup = new DefaultEmailUserLookup();
            aLookup.setConfiguration(fConfig);
            lookups.add(aLookup);
        }
        return lookups;
    }
    
    
    
    /**
     * Returns true as soon as a provider maps the address to a user id and reports that id
     * enabled; a provider returning null is passed over. An EmailLookupException from a provider
     * propagates to the caller, while an unparsable address is logged and ends the search with
     * false.
     */
    public boolean isEmailAddressAssociatedWithValidUserAcct(String emailAddress)
            throws EmailLookupException
    {
        boolean isAssociatedWithValidAcct = false;
        List<IAlternateUserIDLookup> extProviderList = getAlternateEmailUserLookups();
        
        for (IAlternateUserIDLookup extProvider : extProviderList)
        {
            try
            {
                // The string is parsed again for each provider, so a malformed address fails on
                // the first one.
                extProvider.setEmailAddress(new InternetAddress(emailAddress));
                String userID = extProvider.getAlternateUserIDForEmail();
            
                if (userID != null)
                {
                    // A provider that finds the id but reports it disabled does not stop the
                    // search, and a later provider may still return true.
                    isAssociatedWithValidAcct = extProvider.isUserEnabled(userID);
                    if (isAssociatedWithValidAcct)
                    {
                        break;
                    }
                }
            }
            catch (AddressException e)
            {
                LOG.error("email address was invalid: " + emailAddress);
                e.printStackTrace();
                break;
            }
        }
        return isAssociatedWithValidAcct;
    }
    
    /**
     * Asks every provider for the user's primary email without stopping early, so when several
     * return one, the last in list order wins. A NullPointerException from a provider is logged
     * and that provider is skipped. If no provider returns an address, the sender's own address is
     * returned.
     */
    public String findPrimaryUserEmailAddress(final InternetAddress emailAddress)
    {
        String primaryEmail = null;
        List<IAlternateUserIDLookup> extProviderList = this.getAlternateEmailUserLookups();
        for (IAlternateUserIDLookup extProvider : extProviderList)
        {
            try
            {
                LOG.debug("setting email address [" + emailAddress + "] on provider "
                    + extProvider.getClass().getName());
                extProvider.setEmailAddress(emailAddress);
                LOG.debug("calling getAlternateUserIDForEmail()");
                final String providerEmail = extProvider.getUsersPrimaryEmail();
                if (providerEmail != null) primaryEmail = providerEmail;
                LOG.info("External  provider got primary email : " + ((primaryEmail != null) ? primaryEmail: "null"));                   
            }
            catch (NullPointerException npe)
            {
                LOG.error("Null Pointer exception during getAlternateUserIDForEmail() " + emailAddress);
                npe.printStackTrace();            
            }                   
        }
        if (primaryEmail == null)
        {
            primaryEmail = emailAddress.getAddress();
        }
        return primaryEmail;
    }
   
    
    /**
     * Returns the name of the Jira user matched to the sender, or else the last user id a provider
     * reported, or else null. A NullPointerException or EmailLookupException from any provider
     * aborts the whole lookup with null, discarding an id an earlier provider produced.
     */
    public String findUserByEmail(final InternetAddress emailAddress)
    {
        final String addressStr = emailAddress.getAddress();
        LOG.debug("findUserByEmail: " + addressStr);
        
        User user = null;                
        String userID = null;
        String resolvedID = null;
        
        List<IAlternateUserIDLookup> extProviderList = getAlternateEmailUserLookups();
        for (IAlternateUserIDLookup extProvider : extProviderList)
        {
            try
            {
                LOG.debug("setting email address [" + emailAddress + "] on provider "
                        + extProvider.getClass().getName());
                extProvider.setEmailAddress(emailAddress);
                LOG.debug("calling getAlternateUserIDForEmail()");
                userID = extProvider.getAlternateUserIDForEmail();
                LOG.info("External provider [" + extProvider.getClass()
                    + "] got userid : " + ((userID != null) ? userID : "null"));                   
            }
            catch (NullPointerException npe)
            {
                LOG.error("Null Pointer exception during getAlternateUserIDForEmail() " + emailAddress);
                npe.printStackTrace();            
                return null;
            }
            catch (EmailLookupException e)
            {
                LOG.error("EmailLookupException - email address was invalid: " + emailAddress
                        + " : " + e.getLocalizedMessage());
                e.printStackTrace();            
                return null;
            }
            
            // Jira users are scanned only when the provider supplied an id, so a provider
            // returning null contributes no match, not even an exact email match.
            if (userID != null)
            {
                // Kept even when no Jira user matches, and replaced by each later provider's
                // non-null id.
                resolvedID = userID;
                // A full pass over all users is made for every provider that returned an id.
                final Iterator<?> iterator = UserUtils.getAllUsers().iterator();
                while (iterator.hasNext())
                {
                    final User aUser = (User) iterator.next();
                    
                    final String userEmail = aUser.getEmail();
                    
                    // A user with no email, or whose email lacks '@', is skipped entirely,
                    // including the name-based checks below.
                    if (userEmail != null && userEmail.indexOf('@') != -1)
                    {
                        final int userAtIdx = userEmail.indexOf('@');
                        final String usersEmailPrefix = userEmail.substring(0, userAtIdx);
                        final int atIdx = addressStr.indexOf('@');
                        final String addressEmailPrefix = addressStr.substring(0, atIdx);
    
                        // An exact, case-insensitive address match ends the scan at once. It is
                        // not guarded by user == null, so it can replace a weaker match made on an
                        // earlier user. Every other rule fires only while no user is chosen, so
                        // the first user satisfying one of them is kept unless a later user's
                        // address matches exactly.
                        if (addressStr.equalsIgnoreCase(aUser.getEmail()))
                        {
                            LOG.debug("Inbound email from " + addressStr
                                + " (associated through exact EMAIL match)"
                                + " with user: name=" + aUser.getName() + ", fullName="
                                + aUser.getFullName() + ", primaryEmail: " + aUser.getEmail());
                            user = aUser;
                            break;
                        }
                        else if (user == null && (fEquivalentDomains != null))
                        {
                            if (addressEmailPrefix.equalsIgnoreCase(usersEmailPrefix))
                            {
                                LOG.debug("Checking users email address for configured domain equivalency");
    
                                final String addressDomain =
                                    addressStr.substring(atIdx + 1, addressStr.length());
                                final String userDomain =
                                    userEmail.substring(userAtIdx + 1, userEmail.length());
    
                                boolean addressDomainIsListed = false;
                                for (int i = 0; i < fEquivalentDomains.length; i++)
                                {
                                    if (addressDomain.equalsIgnoreCase(fEquivalentDomains[i]))
                                    {
                                        addressDomainIsListed = true;
                                        break;
                                    }
                                }
    
                                boolean foundUserEmailDomainIsListed = false;
                                for (int i = 0; i < fEquivalentDomains.length; i++)
                                {
                                    if (userDomain.equalsIgnoreCase(fEquivalentDomains[i]))
                                    {
                                        foundUserEmailDomainIsListed = true;
                                        break;
                                    }
                                }
    
                                if (addressDomainIsListed && foundUserEmailDomainIsListed)
                                {
                                    LOG.debug("Inbound email from "
                                        + emailAddress
                                        + " (associated through EMAIL with domain equivalence)"
                                        + " with user: (name=" + aUser.getName()
                                        + ", fullName=" + aUser.getFullName()
                                        + ", primaryEmail: " + aUser.getEmail());
    
                                    user = aUser;
                                }
                            }
                        }

                        if (user == null && aUser.getName().equalsIgnoreCase(addressEmailPrefix))
                        {
                            LOG.debug("Inbound email from " + emailAddress
                                + " (associated through EMAIL->ID)"
                                + " with user: (name=" + aUser.getName() + ", fullName="
                                + aUser.getFullName() + ", primaryEmail: " + aUser.getEmail());
                            
                            user = aUser;
                        }

                        // Matches the user whose name equals, ignoring case, the id the current
                        // provider returned.
                        if (user == null && aUser.getName().equalsIgnoreCase(userID))
                        {
                            LOG.debug("Inbound email from " + emailAddress
                                    + " (associated through External user lookup by email)"
                                    + " with user: (name=" + aUser.getName()
                                    + ", fullName=" + aUser.getFullName()
                                    + ", primaryEmail: " + aUser.getEmail());
                            user = aUser;
                        }

                        // Compares this user's email with each alias the provider reported for the
                        // current address, and the first equal alias selects the user.
                        if (user == null && (extProvider.getEmailAliases() != null) &&
                                (extProvider.getEmailAliases().length > 0))
                        {
                            // Get external user's aliases
                            String[] aliases = extProvider.getEmailAliases();
                            if (aliases != null)
                            {
                                for (int i = 0; i < aliases.length; i++)
                                {
                                    String aUserEmail = aUser.getEmail(); 
                                    if (aUserEmail.equalsIgnoreCase(aliases[i]))
                                    {
                                        LOG.debug("Inbound email from "
                                            + emailAddress
                                            + " (associated through matching External user email alias)"
                                            + " with user: (name=" + aUser.getName()
                                            + ", fullName=" + aUser.getFullName()
                                            + ", primaryEmail: " + aUser.getEmail());
            
                                        user = aUser;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A found user stops further providers from being consulted.
            if (user != null) break;
        }
        
        LOG.debug("User " + ((user != null) ? "was found ("+ user.getName() + ")" : "wasn't found ")
                   + "for emailAddress: " + emailAddress);
        
        // Without a matching user, the provider's id is returned, and it may not correspond to any
        // user seen in the scan.
        if (user != null) {
            return user.getName();
        } else {
            // external provider may have located user
            return resolvedID;
        }
    }
}
