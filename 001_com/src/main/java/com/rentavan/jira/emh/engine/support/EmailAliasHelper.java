/*
 * Resolves Jira users and their primary email addresses from an incoming sender address. Jira's
 * own email lookup is tried first where relevant, then a list of alternate id providers. That list
 * comes from the module factory when the configuration's create-users-id-from value is
 * "alternate", and otherwise holds one default provider. The primary-address and user-id lookups
 * ask only the provider whose key matches the configured alternate provider. The user-id lookup
 * may also create a Jira user.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHUser;
import com.rentavan.jira.emh.api.extension.idprovider.IJEMHAlternateIdProvider;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.module.idprovider.DefaultIdProvider;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class EmailAliasHelper {

    private static final Logger LOG = Logger.getLogger(EmailAliasHelper.class);
    /**
     * Read once from the configuration in the constructor, so later changes to that setting don't
     * affect getAlternateIdProviders for this instance, while findUserByEmail re-reads it on every
     * call.
     */
    private String fCreateUsersIdFrom = null;
    private IJEMHRuntimeConfig fConfig;
    private JEMHModuleFactory fJEMHModuleFactory;
    private EMHMailAndUserUtils fEmailAndUserUtils = null;

    /*
     * Resolves users based on email, optionally through alternate id providers.
     */
    public EmailAliasHelper(
            IJEMHRuntimeConfig config,
            EMHMailAndUserUtils emailAndUserUtils) {
        fConfig = config;
        // With a null configuration, the user utilities and module factory stay null, so only the
        // constructor's plain assignment takes effect.
        if (config != null) {
            fCreateUsersIdFrom = config.getCreateUsersIDFrom();
            fEmailAndUserUtils = emailAndUserUtils;
            // The module factory is created only when the utilities report a cache manager;
            // otherwise fJEMHModuleFactory remains null.
            if (emailAndUserUtils.getCacheManager() != null) {
                fJEMHModuleFactory = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());
            }
        }
    }
    
    private List<IJEMHAlternateIdProvider> getAlternateIdProviders() {
        List <IJEMHAlternateIdProvider> lookups  = null;
        if (fCreateUsersIdFrom != null && fCreateUsersIdFrom.equals("alternate")) {
            lookups = fJEMHModuleFactory.getAlternateIdProviders();
        }
        // Only a null list from the factory is replaced; an empty list is returned as is, so in
        // alternate mode no provider may be consulted at all.
        if (lookups == null) {
            lookups = new ArrayList<IJEMHAlternateIdProvider>();
            IJEMHAlternateIdProvider idProvider = new DefaultIdProvider();
            lookups.add(idProvider);
        }
        return lookups;
    }
    
    /**
     * Looks up the user for the given email address, falling back to the alternate id providers.
     * 
     * @param emailAddress to validate
     */
    public ApplicationUser isEmailAddressAssociatedWithValidUserAcct(final String emailAddress) {
        List <IJEMHAlternateIdProvider> extProviderList = getAlternateIdProviders();
        // The direct Jira lookup by email wins; providers are asked only when it finds nothing.
        ApplicationUser userObj = fEmailAndUserUtils.getUserByEmailStr(emailAddress);
        if (userObj == null) {
            // Providers are tried in list order, and the first one whose user id names an existing
            // Jira user ends the search; a provider user with a null id or an unknown username is
            // skipped.
            for (final IJEMHAlternateIdProvider extProvider : extProviderList) {
                IJEMHUser user = extProvider.getUserByEmail(fConfig, emailAddress);
                if (user != null && user.getUserId() != null) {
                    userObj = ComponentAccessor.getUserManager().getUserByName(user.getUserId());
                    if (userObj != null) {
                        break;
                    }
                }
            }
        }
        // Null when neither Jira nor any provider yields an existing user.
        return userObj;
    }
    
    
    public String findPrimaryUserEmailAddress(InternetAddress emailAddress) {
        
        String primaryEmail = null;
        List <IJEMHAlternateIdProvider> extProviderList = getAlternateIdProviders();
        // Only the provider whose key equals this setting, ignoring case, is queried; every other
        // provider is just logged and passed over.
        String selectedProvider = fConfig.getAlternateIdProvider();
        
        // Ask the selected external provider for the primary address.
        for (final IJEMHAlternateIdProvider extProvider : extProviderList) {
            
            final String extProviderKey = extProvider.getKey();
            LOG.info("Checking extProvider [" + extProviderKey + "]");
            if (selectedProvider != null && selectedProvider.equalsIgnoreCase(extProviderKey)) {
                try {
                    LOG.debug("getAlternateUserIDForEmail() for email address [" + emailAddress + "] with provider [" + extProvider.getKey() + " : " + extProvider.getName() + "]");
                    IJEMHUser jemhUser = extProvider.getUserByEmail(fConfig, emailAddress.getAddress());
                    // The loop stops once a user with an id is found, even if that user's email is
                    // null, in which case the fallback below still applies.
                    if (jemhUser != null && jemhUser.getUserId() != null) {
                        primaryEmail = jemhUser.getEmail();
                        LOG.debug("External  provider got primary email : " + (primaryEmail != null?primaryEmail:"null"));
                        break;
                    }
                } catch (Exception e) {
                    LOG.error("Unhandled Exception during getAlternateUserIDForEmail() from [" + 
                                extProviderKey + ": " + extProvider.getName() + "/" + extProvider.getVendor() +
                                "] for address: " + emailAddress, e);
                }
            }
        }
        // If nothing was found, just return the sender address as-is
        if (primaryEmail == null) {
            LOG.info("Address not found from any external provider, defaulting to the incoming address [" + 
                                                emailAddress.getAddress() + "]");
                // Just default to the address on record
                primaryEmail = emailAddress.getAddress();
        }
        // For example, if the selected provider maps a.b@host to a user whose email is ab@host,
        // that is returned; if nothing is found, a.b@host is returned.
        return primaryEmail;
    }

    
    
    public String findUserByEmail(InternetAddress emailAddress) {
        String userId = null;
        String createFrom = fConfig.getCreateUsersIDFrom();
        // Any mode other than "alternate" skips the provider lookup, so the result is null.
        if (createFrom.equals("alternate")) {
            userId = locateUserByExternalProvider(emailAddress);
        }
        LOG.debug("User " + (userId != null?"was found (" + userId + ")":"wasn't found ") + "for emailAddress: " + emailAddress.getAddress());
        return userId;
    }



    // Resolves the user id through the selected provider, creating the Jira user if enabled
    private String locateUserByExternalProvider(InternetAddress emailAddress) { 
        // Returns a Jira username when an existing user is matched, the created user's key when
        // one is created, and null when nothing is matched and user creation is off.
        List <IJEMHAlternateIdProvider> extProviderList = getAlternateIdProviders();
        String userId = null;
        String selectedProvider = fConfig.getAlternateIdProvider();
        for (final IJEMHAlternateIdProvider extProvider : extProviderList) {
            
            final String extProviderKey = extProvider.getKey();
            LOG.info("Checking extProvider [" + extProviderKey + "]");
            if (selectedProvider != null && selectedProvider.equalsIgnoreCase(extProviderKey)) {
                try {
                    LOG.debug("setting email address [" + emailAddress + "] on provider " + extProvider.getClass().getName());
                    LOG.debug("calling getAlternateUserIDForEmail()");
                    IJEMHUser jemhUser = extProvider.getUserByEmail(fConfig, emailAddress.getAddress());
                    if (jemhUser != null) {
                        // The provider's user id is first treated as a Jira username.
                        ApplicationUser jiraUser = ComponentAccessor.getUserManager().getUserByName(jemhUser.getUserId());
                        if (jiraUser == null) {
                            // Failing that, the provider's email and then each proxy address in
                            // order are tried as Jira email lookups; the first proxy address that
                            // matches stops the search.
                            jiraUser = fEmailAndUserUtils.getUserByEmailStr(jemhUser.getEmail());
                            String[] proxyAddresses = jemhUser.getProxyAddresses();
                            if (jiraUser == null && proxyAddresses != null && proxyAddresses.length > 0) {
                                for (int i=0; i < proxyAddresses.length; i++) {
                                    jiraUser = fEmailAndUserUtils.getUserByEmailStr(proxyAddresses[i]);
                                    if (jiraUser != null) {
                                        LOG.debug("Found user [" + jiraUser.getUsername() + "] through directory proxyAddress: " + proxyAddresses[i]);
                                        break;
                                    }
                                }
                            }
                        }
                        if (jiraUser == null) {
                            /*
                             * create the JIRA User based on the info from the external provider
                             */
                            if (fConfig.isCreateUsers()) {
                                // Set to the provider's id before creation so that it is kept if
                                // the utilities are absent or creation returns null.
                                userId = jemhUser.getUserId();
                                LOG.debug("Creating user from external identity source [" + extProviderKey + 
                                                "] located user with [userid=" + userId + ", email=" + 
                                                jemhUser.getEmail() +
                                                ", displayName=" + jemhUser.getDisplayName() +
                                                "]");
                                if (fEmailAndUserUtils != null) {
                                    ApplicationUser externalProviderUser = 
                                                fEmailAndUserUtils.createUser(userId, 
                                                        jemhUser.getEmail(), jemhUser.getDisplayName(), jemhUser.getPreferredUserDirectoryForCreate());
                                    // A created user yields its key, not its username; if creation
                                    // returns null, the provider's user id is still returned
                                    // although no Jira user exists.
                                    userId = (externalProviderUser != null?externalProviderUser.getKey():jemhUser.getUserId());
                                }
                            }
                            else {
                                LOG.debug("Create Users is not enabled, not creating JIRA user: [userid=" + userId + ", email=" + 
                                        jemhUser.getEmail() +
                                        ", displayName=" + jemhUser.getDisplayName() +
                                        "]");
                            }
                        }
                        else {
                            // An existing user, found by username, email or proxy address, yields
                            // its username.
                            userId = jiraUser.getUsername();
                        }
                    }
                    else {
                        LOG.debug("no user found through provider [" + extProviderKey + "] for address: " + emailAddress.getAddress());
                    }
                    // Only the first matching provider is consulted, whether or not it returned a
                    // user; the loop continues past it only when it threw.
                    break;
                } catch (Exception e) {
                    // Exceptions are logged and swallowed, leaving userId as it was, so a later
                    // provider with the same key may still be tried.
                    LOG.error("Unhandled Exception during getAlternateUserIDForEmail() from [" + 
                                extProviderKey + ": " + extProvider.getName() + "/" + extProvider.getVendor() +
                                "] for address: " + emailAddress, e);
                }
            }
        }
        return userId;
    }
    
    
}
