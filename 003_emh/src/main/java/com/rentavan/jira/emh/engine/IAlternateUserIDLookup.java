package com.rentavan.jira.emh.engine;

import com.rentavan.jira.emh.service.EMHConfiguration;

import javax.mail.internet.InternetAddress;

/**
 * Interface that needs to be implemented if a custom lookup of the external user ID is required.
 */
public interface IAlternateUserIDLookup {

    /**
     * Set the email address that will be looked up.
     * 
     * @param emailAddress
     */
    void setEmailAddress(InternetAddress emailAddress);
    
    /**
     * Looks up a user ID based on the currently set email address.
     * @return the user ID of a user with the given email address.
     */
    String getAlternateUserIDForEmail() throws EmailLookupException; 
    
    /**
     * Provides the aliased email addresses for the current record being processed, so that a
     * sender whose address differs from the user's registered email address can still be
     * matched to that user.
     *   
     * This array can be null.
     *   
     * @return an array of email aliases or null.
     */
    String[] getEmailAliases();
    
    /**
     * Returns the users primary email.
     */
    String getUsersPrimaryEmail();

    /**
     * Returns the users full name.
     */
    String getUsersFullName();
    
    /**
     * This method allows an external lookup implementations to check the matched account and
     * should allow the implementation to take into account the current state of the account. 
     * @param userId 
     * @return indicates whether the user account matched is considered to be valid.
     */
    boolean isUserEnabled(String userId);
    
    /**
     * Accepts the current EMHConfiguration for dependencies on any properties stored there.
     * @param config The current configuration.
     */
    void setConfiguration(EMHConfiguration config);
}
