package com.rentavan.jira.emh.engine;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import javax.mail.internet.InternetAddress;

/**
 * Lookups are stateful: setEmailAddress, and setConfiguration where needed, must be called before
 * the getters, since those take no address argument. By contract, a missing user ID gives null and
 * missing aliases give an empty array.
 */
public interface IAlternateUserIDLookup {
    /**
     * @param fromAddress the fromAddress to set
     */
    public void setEmailAddress(InternetAddress fromAddress);

    /**
     * @return the alternate user ID for email if not found (or error) should return null
     * @throws EmailLookupException if the call to resolve an email address to an alternate user ID fails for any reason
     */
    String getAlternateUserIDForEmail() throws EmailLookupException;

    /**
     * @return get all email aliases for a passed email address, if no aliases could be found it should always return an empty array not null
     */
    String[] getEmailAliases();

    /**
     * @return returns the users primary email address (as opposed to the resolved sender address) or null if one could not be found
     */
    String getUsersPrimaryEmail();

    /**
     * @return get the full name of the user (if found) or null if none could be found
     */
    String getUsersFullName();
    
    /**
     * @param aUserID the user ID to check
     * @return true if the user is enabled
     */
    boolean isUserEnabled(String aUserID);
    
    /**
     * Allow passing in of the runtime config
     * @param pRuntimeConfig
     */
    void setConfiguration(IJEMHRuntimeConfig pRuntimeConfig);
}
