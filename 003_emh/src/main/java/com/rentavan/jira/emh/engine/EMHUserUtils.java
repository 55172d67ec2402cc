package com.rentavan.jira.emh.engine;

import com.atlassian.core.user.GroupUtils;
import com.atlassian.core.user.UserUtils;
import com.atlassian.core.util.RandomGenerator;
import com.atlassian.jira.event.user.UserEventDispatcher;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.ImmutableException;
import com.opensymphony.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Creates and looks up users for incoming mail. The user ID case rule comes from the configuration
 * given here: "toLower" or "toUpper", compared case-insensitively. Any other value, or none,
 * leaves IDs as they are.
 */
public class EMHUserUtils {
    private static final Logger LOG = Logger.getLogger(EMHUserUtils.class);
    
    /**
     * One instance is shared by every EMHUserUtils. It is only ever passed as the initiating user
     * of the account-created event, so it needs no matching account.
     */
    private static final FakeUser JEMH_FAKE_USER = new FakeUser();
    private final EMHConfiguration fConfig;
    private EmailAliasHelper fEmailAliasHelper = null;
    private final EMHMailUtils fMailUtils;
    /**
     * At most one of these two flags is set, because the constructor uses else-if. Only
     * getUserByValue reads them; createUser re-reads the setting through translateCaseIfNeeded.
     */
    private boolean fForceUserIdCaseToLower = false;
    private boolean fForceUserIdCaseToUpper = false;

    static {
        // fake user - to use in the event a user is created
        JEMH_FAKE_USER.email = "noreply@noplace.com";
        JEMH_FAKE_USER.fullName = "JEMH Mail Handler";
        JEMH_FAKE_USER.name = "JEMH";
    }
    
    public EMHUserUtils(EMHConfiguration config) {
        fConfig = config;
        fMailUtils = new EMHMailUtils(config);
        fEmailAliasHelper = new EmailAliasHelper(config);
        String force = fConfig.getForceUserIdCase();
        if( force != null ) {
            if( force.equalsIgnoreCase("toLower") ) {
                fForceUserIdCaseToLower = true;
            } else if( force.equalsIgnoreCase("toUpper") ) {
                fForceUserIdCaseToUpper = true;
            }
        }

    }
    
    
    public void createUser(String userID, InternetAddress emailAddress) {
        // The address is used exactly as given, with no alias lookup. The user ID becomes the full
        // name when the address has no personal part, because createUser refuses a null full name.
        createUser(userID, RandomGenerator.randomPassword(), emailAddress.getAddress(), emailAddress.getPersonal()!=null ? emailAddress.getPersonal() : userID );
    }
    
    /**
     * Creates a new Jira User based on the From email address <p>  
     * 
     * UserID is determined by the configured 'create users ID from' setting:
     * - name: the name part of the address, with spaces removed
     * - email: the full email address, subject to the domain whitelist and blacklist
     * - alternate: the alternate id found for the address, else the primary email address
     * - not set: the full email address
     * 
     * @param initialEmailAddress - the internet address resulting from the parseEmailAddress
     * @return the userID that was used
     */
    public String createUserFromEmailAddress(InternetAddress initialEmailAddress) {
        LOG.info("createUserFromEmail, inetAddr=[" + initialEmailAddress.getAddress() + "]");
        // Password will always be generated randomly
        String password = RandomGenerator.randomPassword();
        // The account's email is the alias-resolved primary address. The ID rules below mostly use
        // the sender's original address, so the ID and the stored email can differ.
        String emailAddress = fEmailAliasHelper.findPrimaryUserEmailAddress(initialEmailAddress);
        String userID = null;
        String fullName = initialEmailAddress.getPersonal(); // can be null if only email address and no name

        // A personal part that is only whitespace counts as missing.
        if (fullName == null || fullName.trim().length() == 0) {
            // no Full Name given, so just use the email address          
            fullName = emailAddress;
        }

        String createFrom = fConfig.getCreateUsersIDFrom();
        
        // An unrecognised setting leaves userID null. createUser then logs a warning and creates
        // nothing, and null is returned.
        if(createFrom != null) {
            if(createFrom.equalsIgnoreCase("name")) {
                LOG.info("finding a USERID based on NAME part of address");
               userID = fMailUtils.getNamePartOfAddress(initialEmailAddress);
               // Only plain spaces are removed, so "John Smith" gives "JohnSmith". Tabs and other
               // whitespace stay.
               userID = userID.replaceAll(" ", ""); // replace spaces in the name, just in case
            } else if(createFrom.equalsIgnoreCase("email")) {
                LOG.info("finding a USERID based on FULL email address");
                // make the username the email address, possibly with restrictions
                
                String[] createUsersIDFromEmailDomainWhitelist = fConfig.getCreateUsersIDFromEmailDomainWhitelist();
                // An empty or absent whitelist means no restriction. The address is then used as
                // the ID and the blacklist is not consulted at all.
                if( createUsersIDFromEmailDomainWhitelist != null && createUsersIDFromEmailDomainWhitelist.length > 0 ) {
                    
                    // The regexes are given the full address, not only its domain part.
                    if( RegexUtil.isRegexpMatch(initialEmailAddress.getAddress(), createUsersIDFromEmailDomainWhitelist) ) {                    
                        String[] createUsersIDFromEmailBlacklist = fConfig.getCreateUsersIDFromEmailBlacklist();
                        // A blacklist hit, like a whitelist miss, leaves userID null, so no user
                        // is created and null is returned.
                        if( !RegexUtil.isRegexpMatch(initialEmailAddress.getAddress(), createUsersIDFromEmailBlacklist) ) {                                            
                            userID = initialEmailAddress.getAddress();
                        } else {
                            LOG.info("The email address ["+initialEmailAddress.getAddress()+"] was blacklisted.");
                        }
                    } else {
                        LOG.info("Unable to create user from email address ["+initialEmailAddress.getAddress()+"], it didnt match the set createUsersIDFromEmailDomainRestrictions regexps");
                    }
                } else {
                    userID = initialEmailAddress.getAddress();
                    LOG.info("No createUsersIDFromEmailDomainRestrictions property set, just creating from: "+userID);
                }
            } else if(createFrom.equalsIgnoreCase("alternate")) {
                LOG.info("finding a USERID based on what AlternateID provider output");
                
                // try a once off find with what can be found via alt-id and email
                String altId = fEmailAliasHelper.findUserByEmail(initialEmailAddress);                
                // When no alternate ID is found, the alias-resolved primary address becomes the
                // ID, not the sender's original address.
                if (altId != null) {
                    userID = altId;
                } else {
                    userID = emailAddress;
                }
            }
        } else {
            // With no setting at all, the ID is the sender's original address, not the
            // alias-resolved one.
            userID = initialEmailAddress.getAddress();
            LOG.info("Creating from default, the email address");
        }
        LOG.info("UserID will be: " + userID);
            
        // create the user, if an exception occurs it will be logged
        createUser(userID, password, emailAddress, fullName);
        // The ID is returned before case translation, and it is returned even if creation failed,
        // because createUser only logs failures.
        return userID;
    }

    /**
     * Creates a new Jira user based on the supplied parameters
     * 
     * @param userID - the userID to use, its case may be translated as configured
     * @param password - the users plain-text password
     * @param emailAddress - the users email address
     * @param fullName - the users full name
     */
    public void createUser(String userID, String password, String emailAddress, String fullName) {
        // This method never throws. Every failure, including Errors, is logged and the call
        // returns normally.
        try
        {
            // If any of the three values is null, nothing is created.
            if((emailAddress == null) || (fullName == null) || (userID == null)) {                
                LOG.warn("Not enough information to create a user, userID=" + (userID!=null? userID:"null") + 
                                                                    ", email=" + (emailAddress!=null?emailAddress:"null") +
                                                                    ", fullName=" + (fullName!=null?fullName:"null"));
                return;
            }
        
            // apply the configured user id case
            userID = translateCaseIfNeeded(userID);
        
            // The ID is translated first so the stored name follows the configured case.
            // getUserByValue applies the same rule when looking users up.
            User aUser = UserUtils.createUser(userID, password, emailAddress, fullName);
        
            String autoJoinGroup = fConfig.getAutoJoinGroup();
            // The group is joined only when the user is not already a member.
            if( (fConfig.getAutoJoinGroup() != null) && (!aUser.inGroup(autoJoinGroup))) {
                LOG.info("Auto-joining user to group: " + autoJoinGroup);
                GroupUtils.getGroup(autoJoinGroup).addUser(aUser);
            }

            LOG.info("Created userID=" + userID + ", email=" + emailAddress + ", fullName=" + fullName);
        
            // The event map carries the plain-text password so a welcome notification can show it.
            // JEMH_FAKE_USER is given as the initiating user.
            if( fConfig.isNotifyUsers() ) {
                LOG.info("notifying user of user acct creation.");
                
                // emulate a welcome message to the user
                Map<String, Object> userMap = new HashMap<String, Object>();
                userMap.put("initiatingUser", JEMH_FAKE_USER);
                userMap.put("username", userID);
                userMap.put("password.new", password);
                userMap.put("email", emailAddress);
                userMap.put("fullname", fullName);
                
                // create event catchable by jira (event type 1)
                UserEventDispatcher.dispatchEvent(1, aUser, userMap);
            }
        }
        catch( ImmutableException ime ) {
            // This is raised when no user directory accepts writes. It is only logged.
            LOG.error("ImmutableException - unable to create user, no provide can 'write' ("+ime.getLocalizedMessage()+").  If you are using CROWD, check at least one directory exists that is writable (LDAP isnt)");
        }
        catch (Exception e) {
            LOG.error("Unhandled Exception occurred while automatically creating a new user from email: ", e);
        }
        catch (Throwable e) {
            // something we didn't think about happened
            LOG.fatal("Unhandled Throwable occurred while automatically creating a new user from email: ", e);
        }
    }

    
    /**
     * Trys to find a user by their ID, if that fails then it tries to find use via
     * their email address (the ID is pushed into this, if it has an @ sign)
     * or the alternate-user-id lookup
     * 
     * @param value  String email address or userID as presented in Jira
     * @return User object, if it can be found, or null
     */
    public User getUserByValue(String value) {
        // The case rule is applied before the lookup, so with toLower "JSmith" is looked up as
        // "jsmith". The email fallback below also uses the translated value.
        User aUser = null;
        String modifiedValue = value;

        // try the value first, with proper capitalization IDEALLY
        try {
            if( fForceUserIdCaseToLower ) {
                modifiedValue = modifiedValue.toLowerCase();
            } else if( fForceUserIdCaseToUpper ) {
                modifiedValue = modifiedValue.toUpperCase();
            }
            
            aUser = UserUtils.getUser(modifiedValue);
        } catch (EntityNotFoundException e) {
            String aUserStr = null;
            // Only values containing '@' get the email and alias fallback. A plain ID that is not
            // found gives null.
            if( modifiedValue.indexOf('@') != -1) {
                // looks like an email addr
                try {
                    // now looking for this guy by emailAddress
                    aUserStr = this.getUserByEmail(new InternetAddress(modifiedValue));
                    if( aUserStr!=null ) {
                        try {
                            aUser = UserUtils.getUser(aUserStr);
                        } catch (EntityNotFoundException enfe) { /* ignore */ }
                    }
                } catch (AddressException e1) {
                    // A malformed address is logged and the method returns null.
                    LOG.error("Unable to lookup user: " + modifiedValue + " as email address");
                }
            }
        }
                
        // couldnt find user by ID either
        if( aUser==null ) {
            LOG.info("No user could be found by ID, Email, or Alternate lookup for ["+modifiedValue+ "]");
        }
        
        return aUser;
    }
    
    /**
     * This function will get a User by their email address,
     * falling back to the email alias lookup if no user has that address
     * 
     * @param emailAddress - a provide email address object
     * @return - a matched userID, if there is a match, or null
     */
    public String getUserByEmail(InternetAddress emailAddress) {
        // A null address gives null. The alias lookup runs only when the direct email lookup
        // throws not-found. A null user from that lookup gives null without trying aliases.
        String userID = null;
        
        if(emailAddress == null) {
            // no address to look up
            return null;
        }
        
        try {
            String addressStr = emailAddress.getAddress();
                    
            User u = UserUtils.getUserByEmail(addressStr);
            if( u!=null ) {
                userID = u.getName();
            }
        } catch (EntityNotFoundException enfe) {
            userID = fEmailAliasHelper.findUserByEmail(emailAddress);
        }
        
        return userID;
    }
    
    /**
     * This will get a list of User objects from a group name
     * @param groupName - the name of a group to get the members of
     * @return List of zero or more Users representing Members of the group
     * @throws IllegalArgumentException if the String is null
     */
    @SuppressWarnings("unchecked")
    public static List<User> getUsersInGroup(String groupName) throws IllegalArgumentException {
        // Null member names and members that cannot be loaded are skipped with a log entry, so the
        // list may be shorter than the group. A null group name throws IllegalArgumentException.
        List<User> users = new ArrayList<User>();
        
        if( groupName != null ) {
            List<String> usernameList = GroupUtils.getGroup(groupName).getUsers();
            for( Iterator<String> iterator=usernameList.iterator(); iterator.hasNext(); ) {
                String aUserName = (String)iterator.next();
                if( aUserName!=null ) {
                    try {
                        users.add(UserUtils.getUser(aUserName));
                    } catch (EntityNotFoundException e) {
                        LOG.error("Member of group ["+groupName+"] couldn't be found... : "+e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                } else {
                    LOG.warn("List of users for group ["+groupName+"] contained null user");
                }
            }            
        } else {
            throw new IllegalArgumentException("getUsersInGroup was passed a null value for a groupName");
        }
        
        return users;
    }
    
    /**
     * The configured setting is re-read on every call instead of using the flags cached by the
     * constructor. The rule is the same: "toLower" or "toUpper" in any case, otherwise the name is
     * returned unchanged.
     */
    protected String translateCaseIfNeeded(String name) {
        String modifiedValue = name;
        String force = fConfig.getForceUserIdCase();
        if( force != null ) {
            if( force.equalsIgnoreCase("toLower") ) {
                modifiedValue = modifiedValue.toLowerCase();
            } else if( force.equalsIgnoreCase("toUpper") ) {
                modifiedValue = modifiedValue.toUpperCase();
            }
        }
        
        return modifiedValue;
    }
}
