/*
 * Resolves a mail sender to a user by email address, working from the one address stored by
 * setEmailAddress. The lookup, name and primary-email methods all read that stored address, so it
 * must be set before any of them is called. The configuration is ignored, no aliases are offered
 * and every user counts as enabled.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.core.user.UserUtils;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.opensymphony.user.EntityNotFoundException;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Implementation detail of {@link IAlternateUserIDLookup}
 * 
 * Just resolve the user by looking up their email address through JIRA's UserUtils.
 * 
 */
public class DefaultEmailUserLookup implements IAlternateUserIDLookup
{
    private static final Logger LOG = Logger.getLogger(DefaultEmailUserLookup.class);
    
    /**
     * Address under lookup. It stays null until setEmailAddress runs, and the lookup, name and
     * primary-email getters dereference it.
     */
    private InternetAddress fSearchEmail;
    
    public DefaultEmailUserLookup() {
        LOG.debug("default id lookup impl created");
    }
    
    public void setConfiguration(EMHConfiguration config) {
        // do nothing
    }
    
    public void setEmailAddress(InternetAddress internetAddress)
    {
        fSearchEmail = internetAddress;
    }

    public String getAlternateUserIDForEmail()
    {
        // Stays null when no user has this address, so callers get null rather than an exception.
        String userID = null;
        try {
            userID = UserUtils.getUserByEmail(fSearchEmail.getAddress()).getName();
        } catch(EntityNotFoundException enfe) {
            // do nothing, just return null
        }
        
        return userID;
    }

    public String getUsersFullName()
    {
        LOG.debug("get full name from email: " + fSearchEmail.getAddress());
        String fullName = fSearchEmail.getPersonal();
        // A whitespace-only personal name counts as missing too, so the address itself is used
        // instead.
        if(fullName == null || fullName.trim().length() == 0) {
            LOG.info("falling back to using email address for name");
            fullName = fSearchEmail.getAddress();
        }
        return fullName;
    }
    
    public String[] getEmailAliases() {
    	return null;
    }
    
    public boolean isUserEnabled(String userID)
    {
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.rentavan.jira.emh.engine.IAlternateUserIDLookup#getUsersPrimaryEmail()
     */
    public String getUsersPrimaryEmail()
    {
    	return fSearchEmail.getAddress();
    }
}
