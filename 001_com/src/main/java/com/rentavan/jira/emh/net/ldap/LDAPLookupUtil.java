/*
 * Looks up users and groups in an LDAP directory through JNDI and expands distribution groups into
 * member addresses and Jira user keys. init() turns the LdapDetailsDTO into a JNDI environment,
 * fills the list of user attributes to return, builds the search controls and opens a fresh
 * InitialDirContext; these unsynchronized instance fields are shared by every search. User lookups
 * run through searchFor(String), which maps entries to LDAPUser objects, while generic queries run
 * through searchWithAdditionalDN, which returns a TreeMap of attribute maps. The group paths turn
 * those maps into LDAPQueryResult trees with expandResults, then walk the trees to fill message
 * metadata and the dist-group cache.
 */
package com.rentavan.jira.emh.net.ldap;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.rentavan.jira.emh.api.IJEMHDistListMetaData;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.LDAPUser;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.integration.beans.LDAPQueryResult;
import com.rentavan.jira.emh.api.integration.beans.LDAPQueryResultList;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JemhAddresseeLocator;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance holds one open context at a time. init() closes the previous context before opening
 * its replacement, so repeated lookups on the same instance replace the connection rather than
 * piling up new ones.
 */
public class LDAPLookupUtil {
    
    private static final Log LOG = LogFactory.getLog(LDAPLookupUtil.class);

    /** Initial depth of group expansion */
    public static final int INITIAL_DEPTH = 0;
    
    /** Absolute maximum recursive group searches */
    public static final int MAX_DEPTH = 50;
    
    public static final String ATLASSIAN_REFERRAL_KEY = "atlassian.java.naming.referral";

    /**
     * Used to populate search controls for when filters are constructed to deliver 1 result max
     */
    private static final int MAX_RESULTS = 1;
    
    /**
     * Used only while building the environment, to pass the stored user name and password through
     * decryptString before they go into it.
     */
    private final SecurityUtils fSecurityUtils;
    /**
     * Current connection. init() and resetConnection() set it, and closeContext() sets it to null.
     * searchWithAdditionalDN reopens it through init() when it is null, while searchFor(String)
     * throws "No context." instead.
     */
    private InitialDirContext fContext;
    /**
     * Search controls for searchFor(String) only. init() builds them with fRequiredAttributes as
     * the return list and a count limit of MAX_RESULTS. searchWithAdditionalDN builds its own
     * controls on each call and never reads these.
     */
    private SearchControls fControl;
    /**
     * Trimmed, de-duplicated attribute names built by setupAttributesForEnv from the DTO. Their
     * order comes from a HashSet and is not fixed. The field stays null until the first init(),
     * and searchWildcarded depends on it.
     */
    private String[] fRequiredAttributes;
    /**
     * Scope applied to every search. searchWithAdditionalDN rejects values outside 0 to 3 before
     * it searches.
     */
    private int      fSearchScope = SearchControls.SUBTREE_SCOPE;
    /**
     * Directory settings. Besides feeding init(), the filter builders and createLDAPUser read them
     * directly, and every cache call is keyed on their getID().
     */
    private LdapDetailsDTO fLdapDto;
    /**
     * Environment built by the latest init(). It stays set even when opening the context then
     * fails. While it is null, resetConnection() runs a full init() instead of reopening from a
     * stored environment.
     */
    private Hashtable<String, String> fCurrentEnv;
    
    /**
     * Only stores the settings and builds the SecurityUtils. No connection exists until init() or
     * resetConnection() runs.
     */
    public LDAPLookupUtil(final LdapDetailsDTO aLdapDto, final  JEMHDataService dataService) {
        fLdapDto = aLdapDto;
        fSecurityUtils = new SecurityUtils(dataService);
    }
    
    /**
     * Order matters here. getLdapEnvironmentForDto runs setupAttributesForEnv, which fills
     * fRequiredAttributes, so the controls built next already get the current return list. The old
     * context is closed only after the environment and controls are built, so a configuration or
     * decryption failure leaves the previous context in place.
     */
    private void init() throws LDAPException, IOException, JEMHEncryptionException {
        fCurrentEnv = getLdapEnvironmentForDto(fLdapDto);
        
        fControl = new SearchControls();
        fControl.setReturningAttributes(fRequiredAttributes);
        fControl.setSearchScope(this.fSearchScope);
        fControl.setCountLimit(MAX_RESULTS);
        closeContext();
        fContext = createInitialContext(fCurrentEnv);
    }
    
    /**
     * A failure to close is only logged at debug level. The field is nulled either way, so later
     * code sees no connection rather than a closed one.
     */
    private void closeContext() {
        if (this.fContext != null) {
            try {
                this.fContext.close();
            } catch (final NamingException e) {
                LOG.debug("NamingException closing LDAP context: " + e.getLocalizedMessage());
            }
            this.fContext = null;
        }
    }
    
    /**
     * Copies the DTO's extra JNDI parameters into anEnv, then builds fRequiredAttributes.
     * getLdapEnvironmentForDto calls this last, so an extra parameter whose key matches a standard
     * one, such as java.naming.provider.url, replaces the value put there earlier.
     */
    private void setupAttributesForEnv(final Hashtable<String, String> anEnv) throws LDAPException {

        final Map<String, String> additional = this.fLdapDto.getLdapAdditionalParams();
        if (additional != null) {
            for (final Map.Entry<String, String> entry : additional.entrySet()) {
                anEnv.put(entry.getKey(), entry.getValue());
            }
        }
        
        // The four core attribute names are mandatory. A missing one fails init() with
        // LDAPException before any connection is attempted.
        if (this.fLdapDto.getLdapUserAttr() == null) {
            throw new LDAPException("LDAP lookup attribute for 'user' not found.");
        }
        
        if (this.fLdapDto.getLdapUserFirstNameAttr() == null) {
            throw new LDAPException("LDAP lookup attribute for 'firstName' not found.");
        }
        
        if (this.fLdapDto.getLdapUserLastNameAttr() == null) {
            throw new LDAPException("LDAP lookup attribute for 'lastName' not found.");
        }
        
        if (this.fLdapDto.getLdapUserEmailAttr() == null) {
            throw new LDAPException("LDAP lookup attribute for 'emailAttr' not found.");
        }
        
        // A Set drops duplicates, so an attribute named for two roles, for example mail as both
        // the e-mail and the proxy attribute, is requested only once.
        final Set<String> requiredAttributes = new HashSet<String>();
        
        requiredAttributes.add(this.fLdapDto.getLdapUserAttr().trim());
        
        if (this.fLdapDto.getLdapUserFirstNameAttr() != null) {
            requiredAttributes.add(this.fLdapDto.getLdapUserFirstNameAttr().trim());
        }
        
        if (this.fLdapDto.getLdapUserLastNameAttr() != null) {
            requiredAttributes.add(this.fLdapDto.getLdapUserLastNameAttr().trim());
        }
        
        if (this.fLdapDto.getLdapUserEmailAttr() != null) {
            requiredAttributes.add(this.fLdapDto.getLdapUserEmailAttr().trim());
        }
        
        if (this.fLdapDto.getLdapUserDisplayNameAttr() != null) {
            requiredAttributes.add(this.fLdapDto.getLdapUserDisplayNameAttr().trim());
        }

        // The proxy setting may list several attributes separated by commas, and each is trimmed
        // and requested. Example: "proxyAddresses, otherMailbox" adds both proxyAddresses and
        // otherMailbox to the return list.
        if (this.fLdapDto.getLdapProxyAddressesAttr() != null) {
            final String[] csv = this.fLdapDto.getLdapProxyAddressesAttr().split(",");
            for(final String s : csv) {
                requiredAttributes.add(s.trim());
            }
        } else {
            requiredAttributes.add(this.fLdapDto.getLdapUserAttr().trim());
        }
        
        this.fRequiredAttributes = new String[requiredAttributes.size()];
        requiredAttributes.toArray(this.fRequiredAttributes);
    }
    
    /**
     * Opens a context for env and turns every failure into an LDAPException that keeps the
     * original as its cause. The three specific catches must come before NamingException because
     * they are its subclasses. The exception is thrown after the try block, so on success the new
     * context is returned.
     */
    private InitialDirContext createInitialContext(final Hashtable env) throws LDAPException {
        LDAPException ex = null;
        InitialDirContext context = null;
        try {
            LOG.debug("Creating InitialDirContext for LDAP server: " + env.get("java.naming.provider.url") + "/" + this.fLdapDto.getLdapBaseDN());
            context = new InitialDirContext(env);
        } catch (final NotContextException nce) {
            LOG.error("InitialDirContext could not be created: " + nce.getLocalizedMessage());
            // On this failure every environment entry is logged at error level to help diagnose
            // the configuration.
            for(final Object o : env.keySet()) {
                final String aKey = (String) o;
                // never write the bind credentials to the log
                final Object aValue = "java.naming.security.credentials".equals(aKey) ? "********" : env.get(aKey);
                LOG.error("[ldap env] " + aKey + " = " + aValue);
            }
            ex = new LDAPException("Unable to connect", nce);
        }catch (final ServiceUnavailableException sue) {
            LOG.error("Service Unavailable.  Unable to configure initial context, connection failed [" + env.get("java.naming.provider.url") + "]");
            ex = new LDAPException("Service unavailable", sue);
        } catch (final CommunicationException ce) {
            LOG.error("Service Unavailable, communication problem: connection failed [" + env.get("java.naming.provider.url") + "]");
            String additional = null;
            // When a cause is present, its class and message are appended, so the wrapped message
            // names the underlying problem and not only the communication failure.
            if (ce.getCause() != null) {
                additional = ce.getCause().getLocalizedMessage();
            }
            ex = new LDAPException("Comuniation Error, service unavailable:"  + ce.getLocalizedMessage() + (additional != null ? ", cause: " + ce.getCause().getClass().getName() + ":" + additional : ""), ce);
        } catch (final NamingException ne) {
            LOG.error("Naming Problem.  Unable to configure initial context: " + ne.getLocalizedMessage());
            // The stack trace is logged only when the message lacks "AcceptSecurityContext".
            // Otherwise only the error line above is written.
            if (!ne.getLocalizedMessage().contains("AcceptSecurityContext")) {
            LOG.debug("LDAP directory [" + env.get("java.naming.provider.url") + "] connection (authentication) failed : " + ne.getLocalizedMessage(), ne);
            }
            
            ex = new LDAPException("Naming problem", ne);
        } catch (final Exception ce) {
            // For a NullPointerException the log shows "NPE..." instead of the message. The
            // wrapped exception names the class in either case.
            final String msg = ce.getClass() != NullPointerException.class ? ce.getLocalizedMessage() : "NPE...";  
            LOG.debug("Unknown Exception : " + msg);
            ex = new LDAPException("Unhandled exception of type " + ce.getClass().getName(), ce);
        }
        
        if (ex != null) {
            throw ex;
        }
        
        return context;
    }
    
    /**
     * With a stored environment, this closes the current context and opens a new one from that
     * same environment, so the environment is not rebuilt and fControl is kept; failures propagate
     * as LDAPException. Without a stored environment, it runs a full init() and only logs
     * failures, so the caller carries on and may find fContext still null.
     */
    public void resetConnection() throws LDAPException {
        if (fCurrentEnv != null) {
            if (this.fContext != null) {
                try {
                    this.fContext.close();
                } catch (final NamingException e) {
                    LOG.error("NamingException during resetConnection: " + e.getLocalizedMessage(), e);
                }
            }
            this.fContext = createInitialContext(fCurrentEnv);
        }
        else {
            try {
                init();
            } catch (final LDAPException e) {
                LOG.error("LDAPException during resetConnection: " + e.getLocalizedMessage(), e);
            } catch (final IOException ioe) {
                LOG.error("IOException during resetConnection: " + ioe.getLocalizedMessage(), ioe);
            } catch (JEMHEncryptionException jee) {
                LOG.info("Failed resetConnection due to JEMHEncryptException, could not decrypt user credentials required for LDAP connection: " + jee.getLocalizedMessage());
            }   
        }
    }
    
    /**
     * Convenience form that passes no equivalent domains.
     */
    public LDAPUser getUserDetailsByEmailAddress(final String emailAddress) throws LDAPException, IOException, JEMHEncryptionException {
        return getUserDetailsByEmailAddress(emailAddress, null);
    }

    /**
     * Opens a fresh connection through init() on each call, then searches for the address in the
     * e-mail attribute and in every configured proxy attribute. It returns the matching LDAPUser,
     * or null when none matches, and fails with LDAPException when the context cannot be opened.
     */
    public LDAPUser getUserDetailsByEmailAddress(String emailAddress, final String[] equivalentDomains) throws LDAPException, IOException, JEMHEncryptionException {
        LDAPUser theLdapUser = null;
        // The address is trimmed and passed through LDAPQueryEncoder.encode before it goes into
        // the filter. The encoded form is also what entries are compared against further down.
        emailAddress = LDAPQueryEncoder.encode(emailAddress.trim());

        init();
        
        if (this.fContext != null) {
            final String ldapAttribute = this.fLdapDto.getLdapUserEmailAttr();
            
            final String proxyAddressAttribute = this.fLdapDto.getLdapProxyAddressesAttr();
            String searchFilter = null;

            
            final String basicSearchByMail = "(" + ldapAttribute + "=" + emailAddress + ")";

            if (proxyAddressAttribute != null) {
                //Support multiple proxy address attributes in the same way as was used when constructing the required (return) attribute set
                 
                final String[] csvSplit = proxyAddressAttribute.split(",");
                
                final StringBuilder sb = new StringBuilder();
                sb.append("(|").append(basicSearchByMail);
                
                for(final String s : csvSplit) {
                    sb.append("(").append(s.trim()).append("=smtp:").append(emailAddress).append(")");
                    sb.append("(").append(s.trim()).append("=").append(emailAddress).append(")");
                }
                
                sb.append(")");
                searchFilter = sb.toString();
            } else {
                searchFilter = basicSearchByMail;
            }

            // A configured object filter is ANDed around the address terms, as in
            // (&(objectClass=person)(|...)), which restricts matches to that kind of entry.
            if (this.fLdapDto.getLdapObjectFilter() != null) {
                searchFilter = "(&" + this.fLdapDto.getLdapObjectFilter() + searchFilter + ")";
            }
            
            // This goes through searchFor(String), so fControl's count limit of MAX_RESULTS
            // applies and a null list means nothing was found.
            final List<LDAPUser> userList = searchFor(searchFilter);
            
            if ((userList != null) && !userList.isEmpty()) {
                
                for(final LDAPUser ldapUser : userList) {
                    
                    // A match on the entry's own e-mail ends the scan at once. Otherwise each
                    // proxy address is compared without regard to case. Proxy values arrive
                    // without their smtp: prefix because createLDAPUser strips it, so they compare
                    // equal to the bare address.
                    if (emailAddress.equalsIgnoreCase(ldapUser.getEmail())) {
                        theLdapUser = ldapUser;
                        LOG.debug("Returning direct match for user: " + theLdapUser.getUserId() + " / " + theLdapUser.getEmail());
                        break;
                    } else {
                        if (ldapUser.getProxyAddresses() != null) {

                            final String[] proxyAddresses = ldapUser.getProxyAddresses();
                            
                            final int len = ldapUser.getProxyAddresses().length;
                            for(int i = 0; i < len; i++) {
                              if (proxyAddresses[i].equalsIgnoreCase(emailAddress)) {
                                  theLdapUser = ldapUser;
                                  LOG.debug("Returning proxyAddress match [" + proxyAddresses[i] + "] for user: " + theLdapUser.getUserId() + " / " + theLdapUser.getEmail());
                                  break;
                              }
                            }
                        } 
                    }
                }
            }
            
            // No match is not an error. The method logs which attributes were searched and returns
            // null.
            if (theLdapUser == null) {
                LOG.info("No user with either mailAttr[" + getVal(this.fLdapDto.getLdapUserEmailAttr()) + "] or proxyAliasAttr[" + getVal(this.fLdapDto.getLdapProxyAddressesAttr()) + "] value: " + emailAddress);
            }
            
            return theLdapUser;
        }
        throw new LDAPException("No context.");
    }
    
    /**
     * Lets unset attribute settings show up as the text null in log lines.
     */
    private String getVal(final String val) {
        if (val != null) {
            return val;
        }
        return "null";
    }
    
    /**
     * Finds a user by the configured user attribute. A null or empty id is rejected before any
     * connection is made. Otherwise init() opens a fresh context, the id is encoded, and the first
     * entry found is returned, or null when none match.
     */
    public LDAPUser getUserDetails(String userId) throws LDAPException, IOException, JEMHEncryptionException {
        if ((userId == null) || (userId.length() == 0)) {
            throw new LDAPException("Empty name provided.");
        }

        init();
        LDAPUser anLdapUser = null;
        if (this.fContext != null) {
            /**
             * Context available, now find a match ...
             */
            
            userId = LDAPQueryEncoder.encode(userId);
            
            final String searchFilter = createLdapFilter(userId);
            LOG.info("Searching for LDAP user [" + userId + "] based on filter: " + searchFilter);
            final List<LDAPUser> userList = searchFor(searchFilter);

            if ((userList != null) && (userList.size() != 0)) {
                // Only the first entry is used. Any extra matches are just noted at debug level.
                anLdapUser = userList.get(0);
                
                if (userList.size() > 1) {
                    LOG.debug("userList contains multiple users, returning " + anLdapUser.getUserId());
                }
            }
        } else {
            throw new LDAPException("No context.");
        }
        return anLdapUser;
    }
    
    /**
     * 
     * @param userId Already processed by LDAPQueryEncoder before getting here
     * @return Valid LDAP query parameter for user search by name
     */
    private String createLdapFilter(final String userId) {
        // Example: object class person, no object filter, user attribute uid and id jdoe give
        // (&(objectClass=person)(uid=jdoe)). With neither object class nor object filter set, the
        // AND wraps just the one trimmed id term.
        final StringBuilder filterBuffer = new StringBuilder();
        filterBuffer.append("(&");
        
        if (this.fLdapDto.getLdapObjectClass() != null) {
            filterBuffer.append("(objectClass=").append(this.fLdapDto.getLdapObjectClass()).append(")");
        }
        
        if (this.fLdapDto.getLdapObjectFilter() != null) {
            filterBuffer.append(this.fLdapDto.getLdapObjectFilter());
        }
        
        filterBuffer.append("(").append(this.fLdapDto.getLdapUserAttr()).append("=").append(userId.trim()).append(")");
        filterBuffer.append(")");

        return filterBuffer.toString();
    }

    /**
     * 
     * @param searchFilter Valid LDAP search filter
     * @param requiredReturnAtts Attributes to return for each match
     * @return Attribute values of the (single) match, keyed by the value of the first required attribute
     * @throws LDAPException
     * @throws IOException
     * @throws JEMHEncryptionException
     */
    public Map<String, Map<String, List<Object>>> searchFor(final String searchFilter, final String[] requiredReturnAtts) throws LDAPException, IOException, JEMHEncryptionException {
        // Unlike the three-argument form, this one opens a fresh context first and caps the search
        // at MAX_RESULTS entries.
        init();
        return searchFor(searchFilter, requiredReturnAtts, MAX_RESULTS);
    }

    /**
     * Attempts to lookup an object entry based on the given filter.
     * Will search against the global (in LDAP config) additional user search base,
     * including the top-level "base DN".
     * @param searchFilter
     * @param requiredReturnAtts
     * @param maxResults
     * @return
     * @throws LDAPException
     * @throws IOException
     */
    public Map<String, Map<String, List<Object>>> searchFor(final String searchFilter, final String[] requiredReturnAtts, final long maxResults) throws LDAPException, IOException {
        // Reuses the existing context; searchWithAdditionalDN opens one only when fContext is
        // null. The search runs below the configured additional user DN, or below the base DN
        // alone when that is unset.
        return searchWithAdditionalDN(this.fLdapDto.getLdapAdditionalUserDN(), searchFilter, requiredReturnAtts, maxResults);    
    }
    
    /**
     * Lower-level LDAP search function (called by other searchFor functions)
     * With complete customization of search and search scope.  Note that the Filter must already be set
     * prior to this method being invoked.
     * 
     * @param additionalDN Additional option search base relative to the global configured (entry set on JEMH LDAP Configuration setup form). Leave null to use global search base only.
     * @param searchFilter A valid LDAP search filter  
     * @param requiredReturnAtts A list of valid attributes required to be part of the return sets.  Leave null to return all attributes
     * @param maxResults An upper limit to number of items to match on the search scope.  Set to 0 for no limit.
     * @return a TreeMap<key:value> where if you know the namemattr specified, you *should* be able to map the names values to unique records (cn is not unique)
     * @throws LDAPException
     * @throws IOException
     */
    private Map<String, Map<String, List<Object>>> searchWithAdditionalDN(final String additionalDN, final String searchFilter, final String[] requiredReturnAtts, final long maxResults) throws LDAPException, IOException {

        // Fresh controls on each call keep this method independent of fControl and of the return
        // list init() builds. A count limit of 0 passed in as maxResults reaches the controls
        // unchanged.
        final SearchControls newControl = new SearchControls();
        newControl.setReturningAttributes(requiredReturnAtts); // can be null to deliver all attributes

        // The scope is checked here rather than where it is set, so a bad value fails every search
        // with LDAPException.
        if ((this.fSearchScope < 0) || (this.fSearchScope > 3)) {
            throw new LDAPException("Illegal value for LDAP_CONTROL_SUBTREE_SCOPE (0 >= x <= 3  : " + this.fSearchScope);
        }

        newControl.setSearchScope(this.fSearchScope);
        newControl.setCountLimit(maxResults);
        // The DTO's search timeout serves both as this time limit and, through
        // getLdapEnvironmentForDto, as the provider's read timeout.
        newControl.setTimeLimit(this.fLdapDto.getLdapSearchTimeout());
        
        /**
         * Create the base DN using the configured value as derived from top level configuration but then adjust to any 
         * additional DN extension.
         */
        String searchBase;
        // Example: additional DN ou=Users and base DN dc=example,dc=com give the search base
        // ou=Users,dc=example,dc=com.
        if (additionalDN == null) {
            searchBase = this.fLdapDto.getLdapBaseDN();
        } else {
            searchBase = additionalDN + "," + this.fLdapDto.getLdapBaseDN();
        }
        
        LOG.debug("Search Base will be: " + searchBase);
        NamingEnumeration matchingEnum = null;
        NamingException lastFailure = null;
        // A TreeMap, so callers iterate matches in ascending key order. Entries that map to an
        // equal key overwrite each other, and only the last one read survives.
        final TreeMap<String, Map<String, List<Object>>> results = new TreeMap<String, Map<String, List<Object>>>();
        
        int count = 0;
        // Retry loop that repeats only while no enumeration was obtained. count++ <= 1 is true
        // after the first and second failed attempts (count 0 and 1) and false after the third, so
        // the search runs at most three times.
        do {
            try {
                // Reset on every attempt, so only a failure of the final attempt is thrown after
                // the loop.
                lastFailure = null;
                if (this.fContext == null) {
                    // An LDAPException or IOException from init() is not caught here and ends the
                    // search at once. A JEMHEncryptionException is caught below and counts as a
                    // failed attempt; if every attempt fails that way, the method returns an empty
                    // map without throwing.
                    init();  // set up context
                }
                matchingEnum = this.fContext.search(searchBase, searchFilter, null, newControl);
                
                if ((matchingEnum != null) && matchingEnum.hasMore()) {
                    // Loop through enumeration and build the tree map, sorted by the name key

                    do {
                        final SearchResult sr = (SearchResult) matchingEnum.nextElement();
                        
                        if (sr != null) {
                            final Attributes searchResultAttributes = sr.getAttributes();
                            
                            if (searchResultAttributes != null) {
                                final Map<String, List<Object>> attributeEntries = new HashMap<String, List<Object>>();

                                // first level treemap is the name that is requested in the search control to be returned (namemattr?) or just largest common name that can guarantee uniqueness (CN), and is required for 
                                // the called to cross-reference between an id of sorts and all of the attributes associated with that ID
                                // attributeEntries now represents ALL of the mapped attributes to that entry
                                if ((requiredReturnAtts != null) && (requiredReturnAtts.length > 0)) {
                                    // add entry referrent name to the name-based tree                                        
                                    
                                    final Attribute attIfExists = searchResultAttributes.get(requiredReturnAtts[0]); // assume 1st attribute in the list is the required "name"
                                    if (attIfExists != null) {
                                        final String expectedSingleValue = (String) attIfExists.get(0); 
                                        // Keyed by the first value of the first requested
                                        // attribute, which must be a String for the cast to
                                        // succeed. The map is stored before it is filled; the loop
                                        // below fills the same object, so the stored entry ends up
                                        // complete. Entries that lack that attribute get no key
                                        // and are left out.
                                        results.put(expectedSingleValue, attributeEntries);
                                    }
                                } else {
                                    // no idea what the naming attribute would be, default to cn
                                    final Attribute cn = searchResultAttributes.get("cn");
                                    
                                    if (cn != null) {
                                        // The key is the Attribute's toString() form, not the
                                        // value returned by get(), followed by the entry's full DN
                                        // since cn alone is not unique.
                                        results.put(cn.toString() + " " + sr.getNameInNamespace(), attributeEntries);
                                    } else {
                                        results.put(attributeEntries.toString(), attributeEntries);
                                    }
                                }

                                // The attributes copied are the requested names in their given
                                // order or, when nothing was requested, every attribute the entry
                                // returned, sorted by name.
                                final String[] iterAttributes;
                                if (requiredReturnAtts != null) {
                                    iterAttributes = requiredReturnAtts;
                                } else {
                                    final List<String> namesToAdd = new ArrayList<String>();
                                    // build and add all return attributes from SearchResults
                                    final NamingEnumeration all = searchResultAttributes.getIDs();
                                    
                                    while (all.hasMore()) {
                                        final Object o = all.next();
                                        namesToAdd.add(o.toString());
                                    }
                                    
                                    Collections.sort(namesToAdd);
                                    iterAttributes = namesToAdd.toArray(new String[0]);
                                }
                                
                                for(final String attrib : iterAttributes) {

                                    Attribute anAtt = null;
                                    
                                    // Null names in the request array are skipped. Requested
                                    // attributes that the entry lacks are logged and left out of
                                    // its map.
                                    if (attrib != null) {
                                        anAtt = searchResultAttributes.get(attrib);
                                    }
                                    
                                    if (anAtt != null) {
                                        List<Object> attributeValues = new ArrayList<Object>();
                                        // Keyed by anAtt.getID(), the directory's own spelling of
                                        // the name. Each value is kept as its toString() text.
                                        attributeEntries.put(anAtt.getID(), attributeValues);
                                        
                                        final NamingEnumeration ne = anAtt.getAll();

                                        if (ne != null) {
                                            while (ne.hasMore()) {
                                                final Object o = ne.nextElement();
                                                attributeValues.add(o.toString());
                                            }
                                        }
                                        
                                    } else {
                                        LOG.debug("wanted attribute [" + attrib + "] but it wasn't found in the returned set");
                                    }
                                }
                            } else {
                                LOG.debug("SearchResults Attributes null for Search Filter: " + searchFilter);
                            }
                        } else {
                            LOG.debug("No SearchResults found");
                        }
                    } while (matchingEnum.hasMoreElements());
                } else {
                    LOG.debug("User not found with filter: " + searchFilter);
                }
            } catch (final NamingException ne) {
                LOG.info("failed lookup, possibly ldap connection needs renewing, retrying once more: \nException: " + ne.getLocalizedMessage() + "\nExpanalation: " + ne.getExplanation() + "\n");
                // Only a search that could not start is retried on a new context and then thrown.
                // An error while reading the results of a started search (such as a partial
                // result after ignored referrals) keeps the entries read so far.
                if (matchingEnum == null) {
                    lastFailure = ne;
                    closeContext();
                }
            } catch (final JEMHEncryptionException jee) {
                LOG.info("Failed lookup due to JEMHEncryptException, could not decrypt user credentials required for LDAP connection retrying once more: \nException: " + jee.getLocalizedMessage());
            }
        } while ((matchingEnum == null) && (count++ <= 1));
        
        // Only a failure to start the final attempt is reported as LDAPException. Otherwise the
        // collected map is returned, and it may be empty.
        if (lastFailure != null) {
            throw new LDAPException("Unable to execute search: " + lastFailure.getLocalizedMessage(), lastFailure);
        }
        
        return results;
    }
    
    /**
     * Builds a substring OR over every attribute in fRequiredAttributes and runs it through
     * searchFor(String). Example: attributes uid and mail with partial jo give
     * (|(uid=*jo*)(mail=*jo*)). fRequiredAttributes and fContext must come from an earlier init()
     * on this instance, and fControl's MAX_RESULTS limit still applies.
     */
    public List<LDAPUser> searchWildcarded(final String partialValue) throws LDAPException, IOException, JEMHEncryptionException {
        final StringBuilder buff = new StringBuilder();

        String encodedPartial = partialValue;
        if (encodedPartial != null) {
            encodedPartial = LDAPQueryEncoder.encode(partialValue.trim());
        }
        
        buff.append("(|");
        for (final String fRequiredAttribute : fRequiredAttributes) {
            String filterPart = "(" + fRequiredAttribute + "=*" + encodedPartial + "*)";
            buff.append(filterPart);
        }
        buff.append(")");
        
        return searchFor(buff.toString());
    }
    
    /**
     * Runs the filter with the shared fControl below the additional user DN, or the base DN, and
     * maps each entry to an LDAPUser. It returns null rather than an empty list when the first
     * search finds nothing, so callers check both. It needs a context from an earlier init() and
     * does not open one itself.
     */
    public List<LDAPUser> searchFor(final String searchFilter) throws LDAPException, IOException, JEMHEncryptionException {

        LOG.debug("searchFor: " + searchFilter);
        
        List<LDAPUser> ldapUsers = null;

        if (this.fContext != null) {
            
            String searchBase = this.fLdapDto.getLdapBaseDN();

            /**
             * Add additional base context if supplied ...
             */
            if (this.fLdapDto.getLdapAdditionalUserDN() != null) {
                searchBase = this.fLdapDto.getLdapAdditionalUserDN() + "," + searchBase;
            }
            
            try {
                LOG.info("Search base: " + searchBase);
                final NamingEnumeration matchingEnum = this.fContext.search(searchBase, searchFilter, null, this.fControl);
                
                LOG.debug("matchingEnum!=null: " + (matchingEnum!=null));
                
                if ((matchingEnum != null) && matchingEnum.hasMore()) {
                    ldapUsers = processEnum(matchingEnum);
                } else {
                    LOG.debug("User not found with filter: " + searchFilter);
                }
            } catch (final CommunicationException ce) {
                LOG.debug("LDAP Session appears to have been timed out, trying to revalidate");
                init();
                LOG.info("reinit: after ldap time-out complete.");

                try {
                    LOG.info("reinit: looking up search filter: " + searchFilter);
                    final NamingEnumeration matchingEnum = this.fContext.search(searchBase, searchFilter, null, this.fControl);
                    LOG.info("reinit: processing enum");
                    // processEnum accepts any enumeration, including an empty one, so on this
                    // retry path an empty list rather than null comes back when nothing matches.
                    ldapUsers = processEnum(matchingEnum);
                    LOG.info("reinit: founder users? " + ((ldapUsers == null) || ldapUsers.isEmpty() ? "false" : "true"));
                } catch (final NamingException ne) {
                    final String msg = "NamingException during resetConnection; Unable to execute search after attempted session timeout revalidation: " + ne.getLocalizedMessage();
                    LOG.error(msg, ne);
                    throw new LDAPException(msg, ne);
                }
            } catch (final NamingException ne) {
                final String msg = "NamingException during resetConnection; Unable to execute search, " + ne.getLocalizedMessage();
                LOG.error(msg, ne);
                throw new LDAPException(msg, ne);
            } 
            
            int createdUsers = 0;
            
            if (ldapUsers != null) {
                createdUsers = ldapUsers.size();
            }
            
            LOG.debug("searchFor '" + searchFilter + "', returning matches: " + (createdUsers > 0 ? ("" + createdUsers) : 0));
        } else {
            throw new LDAPException("No context.");
        }
      
        return ldapUsers;
    }
    
    /**
     * Drains the enumeration into LDAPUser objects in the order the directory returns them. A null
     * enumeration yields an empty list.
     */
    private List<LDAPUser> processEnum(final NamingEnumeration en) throws LDAPException {
        LOG.debug("processEnum");
        final List<LDAPUser> userList = new ArrayList<LDAPUser>();

        if (en != null) {
            while (en.hasMoreElements()) {
                final SearchResult sr = (SearchResult) en.nextElement();
                final LDAPUser user = this.createLDAPUser(sr);

                if (user != null) {
                    LOG.debug("adding user to matching user list: " + user.getFullName());
                    userList.add(user);
                }
            }
        }

        return userList;
    }
    
    /**
     * Returns the first value of att, or null when the entry lacks the attribute. The value must
     * be a String for the cast to succeed.
     */
    private String getFirst(final Attribute att) throws NamingException {
        String ret = null;
        
        if (att != null) {
            ret = (String) att.get(0);
        }
        
        return ret;
    }

    /**
     * Returns every value of att as a String array, or null when the attribute is absent, which
     * lets callers tell a missing attribute from one that has no values.
     */
    private String[] getAll(final Attribute att) throws NamingException {
        String[] ret = null;
        
        if (att != null) {
            final List<String> values = new ArrayList<String>();
            final Enumeration<?> e = att.getAll();
            
            while (e.hasMoreElements()) {
                final Object o = e.nextElement();
                values.add((String) o);
            }
            
            ret = new String[values.size()];
            ret = values.toArray(ret);
        }
        
        return ret;
    }
    
    /**
     * True when any of the user's object classes equals group, ignoring case. A user with no
     * object classes is not a group. createLDAPUser fills those classes from the configured object
     * class setting.
     */
    public boolean isGroupAddress(final LDAPUser ldapUser) {
        final String[] classes = ldapUser.getObjectClasses();
        boolean ret = false;
        
        if (classes != null) {
            for(final String aClass : classes) {
                if (aClass.equalsIgnoreCase("group")) {
                    ret = true;
                    break;
                }
            }            
        }
        
        return ret;
    }
    
    /**
     * Maps one entry to an LDAPUser using the DTO's attribute names, and leaves fields null for
     * absent attributes. The object classes come from the configured object class setting split on
     * commas, not from the entry itself.
     */
    private LDAPUser createLDAPUser(final SearchResult sr) throws LDAPException {
        LOG.debug("createLDAPUser()");
        final LDAPUser user = new LDAPUser();
        final Attributes attribs = sr.getAttributes();
        
        try {
            
            final String userid = getFirst(attribs.get(this.fLdapDto.getLdapUserAttr()));

            if (userid != null) {
                // The full-name format selects the case of the id. 0 lowercases it, 1 uppercases
                // it, and any other value keeps it as is. Example: JDoe becomes jdoe with 0 and
                // JDOE with 1.
                if (this.fLdapDto.getFullNameFormat() == 0) {
                    user.setUserId(userid.toLowerCase());
                } else if (this.fLdapDto.getFullNameFormat() == 1) {
                    user.setUserId(userid.toUpperCase());
                } else {
                    user.setUserId(userid);
                }
            }
        
            user.setFirstName(getFirst(attribs.get(this.fLdapDto.getLdapUserFirstNameAttr())));
            user.setLastName(getFirst(attribs.get(this.fLdapDto.getLdapUserLastNameAttr())));
            user.setEmail(getFirst(attribs.get(this.fLdapDto.getLdapUserEmailAttr())));
            user.setDisplayName(getFirst(attribs.get(this.fLdapDto.getLdapUserDisplayNameAttr())));
            user.setPreferredUserDirectoryForCreate(this.fLdapDto.getPreferredUserDirectoryForCreate());
            
            if (this.fLdapDto.getLdapObjectClass() != null) {
                user.setObjectClasses(this.fLdapDto.getLdapObjectClass().split(","));
            }

            if (this.fLdapDto.getLdapProxyAddressesAttr() != null) {

                final List<String> allValues = new ArrayList<String>();
                boolean attFound = false;
                // Values of every listed proxy attribute are pooled into one list. An attribute
                // that is absent from the entry adds nothing.
                for (final String proxyAttr : this.fLdapDto.getLdapProxyAddressesAttr().split(",")) {
                    final String[] values = getAll(attribs.get(proxyAttr.trim()));
                    if (values != null) {
                        attFound = true;
                        Collections.addAll(allValues, values);
                    }
                }
                if (attFound) {
                    String[] proxyAddresses = allValues.toArray(new String[0]);
                    final String SMTP_COLON = "smtp:";
                    for(int i = 0; i < proxyAddresses.length; i++) {
                        if (proxyAddresses[i].toLowerCase().startsWith(SMTP_COLON)) {
                            LOG.debug("stripping " + SMTP_COLON + " from [" + proxyAddresses[i] + "]");
                            proxyAddresses[i] = proxyAddresses[i].substring(SMTP_COLON.length());
                        } else {
                            LOG.debug("using address as is [" + proxyAddresses[i] + "]");
                        }
                    }
                    
                    user.setProxyAddresses(proxyAddresses);
                } else {
                    LOG.error("LDAP Schema doesnt have attribute [" + this.fLdapDto.getLdapProxyAddressesAttr() + "], validation should have caught this on entry");
                }
            }
            
        } catch (final NamingException ne) {
            LOG.error("Unable to retrieve attributes " + ne.getExplanation() + ", " + ne.getLocalizedMessage(), ne);
            throw new LDAPException("Unable to retrieve attributes " + ne.getExplanation(), ne);
        }
        return user;
    }
    
    /**
     * Builds the JNDI environment for the standard Sun LDAP provider, with read and connect
     * timeouts from the DTO. It then lets setupAttributesForEnv add extra parameters and, as a
     * side effect, fill fRequiredAttributes. Besides LDAPException from the attribute checks, it
     * can throw JEMHEncryptionException from credential decryption.
     */
    public Hashtable<String, String> getLdapEnvironmentForDto(final LdapDetailsDTO dto) throws LDAPException, IOException, JEMHEncryptionException {
        
        final Hashtable<String, String> ldapEnv = new Hashtable<String, String>();
        
        ldapEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        // The provider reads these timeouts as decimal text in milliseconds.
        ldapEnv.put("com.sun.jndi.ldap.read.timeout", "" + dto.getLdapSearchTimeout());
        ldapEnv.put("com.sun.jndi.ldap.connect.timeout", "" + dto.getLdapConnectionTimeout());

        final StringBuilder url = new StringBuilder();

        if (dto.isLdapUseSSL()) {
            url.append("ldaps://");
        } else {
            url.append("ldap://");
        }
            
        url.append(fLdapDto.getLdapHostname());
        url.append(":").append(dto.getLdapPort());
        final String urlString = url.toString();
        ldapEnv.put("java.naming.provider.url", urlString);

        /**
         * This allows admins to define a user that has sufficient privileges to connect to LDAP.
         * This setting is optional, so an anonymous LDAP connection is used when no credentials are configured.
         */
        ldapEnv.put("java.naming.security.authentication","simple");
        
        // Credentials are set only when both the user name and the password are configured. Each
        // goes through decryptString first, so a decryption failure stops environment building.
        if ((dto.getLdapUsername() != null) && (dto.getLdapPassword() != null)) {
            ldapEnv.put("java.naming.security.principal", this.fSecurityUtils.decryptString(dto.getLdapUsername()));
            ldapEnv.put("java.naming.security.credentials", this.fSecurityUtils.decryptString(dto.getLdapPassword()));
        }
        
        // Called last so that extra parameters can replace any entry set above.
        setupAttributesForEnv(ldapEnv);

        return ldapEnv;
    }
    
    /**
     * Performs up to MAX_DEPTH levels of recursion given the expandAttributes.
     * 
     * Values supplied in DN notation for the expandAttributes will be treated as a DN list and therefore used in a secondary
     * lookup.
     * 
     * @param ldapFilter
     * @param requiredAttributes
     * @param expandAttributes
     * @param maxResults
     * @return the list of query results, with the error set if the query failed
     */
    public LDAPQueryResultList runGroupExpansionQuery(final String ldapFilter, final String[] requiredAttributes, final String[] expandAttributes, final long maxResults) {
        // Runs a free-form query and returns its matches as LDAPQueryResult trees, expanding the
        // DN values of expandAttributes when they are given. Errors do not escape: any exception
        // sets an error text such as "LDAPException: ..." on the returned list, and results built
        // before the failure are not removed.
        final Map<String, Map<String, List<Object>>> searchResult;

        LOG.info("LDAP filter: " + ldapFilter);
        LOG.info("max (root) results: " + maxResults);
        
        // Used for logging only; the attribute names are joined with commas.
        final StringBuilder requiredAttsBuff = new StringBuilder();
        requiredAttsBuff.append("requiredAttributes: ");
        
        if (requiredAttributes != null) {
            for(int i = 0; i < requiredAttributes.length; i++) {
                requiredAttsBuff.append(requiredAttributes[i]);
                
                if (i+1 < requiredAttributes.length) {
                    requiredAttsBuff.append(", ");
                }
            }
            LOG.info(requiredAttsBuff.toString());
        }
        
        if (expandAttributes != null) {
            final StringBuilder expandAttsBuff = new StringBuilder();
            expandAttsBuff.append("expandAttributes: ");
            for(int i = 0; i < expandAttributes.length; i++) {
                expandAttsBuff.append(expandAttributes[i]);
                
                if (i+1 < expandAttributes.length) {
                    expandAttsBuff.append(", ");
                }
            }
            LOG.info(expandAttsBuff.toString());
        }
        
        final List<LDAPQueryResult> restResultListDto = new ArrayList<LDAPQueryResult>();
        final LDAPQueryResultList restResult = new LDAPQueryResultList(restResultListDto);

        try {
            // The reset comes first because the three-argument searchFor keeps whatever context
            // already exists.
            resetConnection();
            searchResult = searchFor(ldapFilter, requiredAttributes, maxResults);
            
            for (final String aNameAttByName : searchResult.keySet()) {
                final Map<String, List<Object>> attributeMap = searchResult.get(aNameAttByName);
                final LDAPQueryResult aResult = new LDAPQueryResult();
                
                // Names are sorted so each result lists its attributes alphabetically.
                final List<String> keysToSort = new ArrayList<String>(attributeMap.keySet());
                Collections.sort(keysToSort);
                aResult.setAttributes(keysToSort.toArray(new String[0]));

                aResult.setValues(buildAttributeMapArray(attributeMap));

                restResultListDto.add(aResult);

                if (expandAttributes != null) {
                    expandResults(aResult, requiredAttributes, expandAttributes, INITIAL_DEPTH);
                }
                
                // logResult reads distinguishedName from the values, so a requiredAttributes
                // array, when given, must include it. A missing value throws, and the exception is
                // reported through setError.
                logResult(aResult);
            }
        } catch (final Exception e) {
            restResult.setError(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
        }
        return restResult;
    }
    
    /**
     * Logs the expansion tree rooted at the result's first mail value. The root must have a mail
     * value or the call throws.
     */
    public void logDistListAddressResult(final LDAPQueryResult aResult) {
        final StringBuilder resultTree = new StringBuilder();
        resultTree.append("\n-------------------------------\nLDAP result:\n-------------------------------\n");
        resultTree.append("[root] ").append(aResult.getValues().get("mail")[0]);
        appendChildren(resultTree, aResult.getSubResults());

        final String result = resultTree.toString() + "\n-------------------------------\n"; 
        LOG.info(result);
    }
    
    /**
     * Logs the same tree, but rooted at the first distinguishedName value.
     */
    public void logResult(final LDAPQueryResult aResult) {
        
        final StringBuilder resultTree = new StringBuilder();
        resultTree.append("\n-------------------------------\nLDAP result:\n-------------------------------\n");
        resultTree.append("[root] ").append(aResult.getValues().get("distinguishedName")[0]);
        appendChildren(resultTree, aResult.getSubResults());

        final String result = resultTree.toString() + "\n-------------------------------\n"; 
        LOG.info(result);
    }

    /**
     * Appends one line per sub-result, indented with one tab per depth level. Example: a depth-2
     * user gives two tabs, then "[2]  user: " and its DN and mail. Groups recurse into their own
     * sub-results, and entries that are neither groups nor users get only the indent and tag.
     * Every sub-result needs objectClass values, and groups and users need distinguishedName.
     */
    private void appendChildren(final StringBuilder resultTree, final List<LDAPQueryResult> subResults) {
        if (subResults != null) {
            for (final LDAPQueryResult ldapQueryResult : subResults) {
                resultTree.append("\n");
                for(int i = 0; i < ldapQueryResult.getDepth(); i++) {
                    resultTree.append("\t");
                }
                
                resultTree.append("[").append(ldapQueryResult.getDepth()).append("] ");
                
                final String[] objectClasses = ldapQueryResult.getValues().get("objectClass");
                // Uses the configured e-mail attribute and prints "not defined" when the entry has
                // no value for it.
                final String[] mailAttr = ldapQueryResult.getValues().get(this.fLdapDto.getLdapUserEmailAttr());
                
                if (isGroup(objectClasses)) {
                    resultTree.append("group: ");
                    resultTree.append(ldapQueryResult.getValues().get("distinguishedName")[0]).append(", mail: ").append((mailAttr == null) || (mailAttr.length==0) ? "not defined" : mailAttr[0]);
                    appendChildren(resultTree, ldapQueryResult.getSubResults());
                } else if (isUser(objectClasses)) {
                    resultTree.append(" user: ");
                    resultTree.append(ldapQueryResult.getValues().get("distinguishedName")[0]).append(", mail: ").append((mailAttr == null) || (mailAttr.length==0) ? "not defined" : mailAttr[0]);
                }
            }
        }
    }
    
    /**
     * Recursively expands the DN values of the given expandAttributes into sub-results, up to MAX_DEPTH levels.
     */
    public void expandResults(final LDAPQueryResult parentResult, final String[] requiredAttributes, final String[] expandAttributes, int depth) throws LDAPException, IOException {
        // Depth limits growth. Starting from INITIAL_DEPTH, results reach at most depth MAX_DEPTH,
        // because a call at depth 49 still adds depth-50 results and a call at 50 adds none. A
        // group that contains itself, directly or through others, is expanded again at each level
        // until that limit is reached.
        if ((depth < MAX_DEPTH) && (expandAttributes != null)) {
            final List<LDAPQueryResult> subResultListDto = new ArrayList<LDAPQueryResult>();
            final Map<String, String[]> values = parentResult.getValues();

            for(final String expandAttribute : expandAttributes) {
                final String[] dnList = values.get(expandAttribute);
                
                if ((dnList != null) && (dnList.length > 0)) {
                    // All DNs of one attribute are fetched in a single OR query. Each batch starts
                    // with a connection reset that closes and reopens the context, so every level
                    // of the recursion searches on a new context.
                    final String dnFilter = buildDnFilter(dnList);
                    resetConnection();
                    // The additional group DN is the search base that must have read access to ALL given DN entries
                    final Map<String, Map<String, List<Object>>> searchResult = searchWithAdditionalDN(this.fLdapDto.getLdapAdditionalGroupDN(), dnFilter, requiredAttributes, 0);

                    for (final String aNameAttByName : searchResult.keySet()) {
                        final Map<String, List<Object>> attributeMap = searchResult.get(aNameAttByName);
                        final LDAPQueryResult subResult = new LDAPQueryResult();
                        // A child's depth is the parent's plus one, and appendChildren indents by
                        // this value.
                        subResult.setDepth(depth + 1);
                        final List<String> keysToSort = new ArrayList<String>(attributeMap.keySet());     
                        Collections.sort(keysToSort);
                        subResult.setAttributes(keysToSort.toArray(new String[0]));
                        
                        final Map<String, String[]> atts = buildAttributeMapArray(attributeMap);
                        
                        subResult.setValues(atts);
                        subResultListDto.add(subResult);
                        
                        final String[] objectClasses = atts.get("objectClass"); 
                        // Only entries whose objectClass values include group are expanded
                        // further. Users and other entries end the branch.
                        if ((expandAttributes != null) && (objectClasses != null) && isGroup(objectClasses)) {
                            expandResults(subResult, requiredAttributes, expandAttributes, depth + 1);
                        }
                    }
                }
            }
            // The list replaces any sub-results the parent already had and gathers the matches of
            // every expand attribute. When depth has reached MAX_DEPTH, the parent's sub-results
            // are left untouched.
            parentResult.setSubResults(subResultListDto);
        }
    }

    /**
     * Tests for a user object class, ignoring case. The array must not be null.
     */
    private boolean isUser(final String[] classes) {
        boolean isUser = false;
        
        for(final String aClass : classes) {
            if (aClass.equalsIgnoreCase("user")) {
                isUser = true;
                break;
            }
        }

        return isUser;
    }

    /**
     * Tests for a group object class, ignoring case. The array must not be null.
     */
    private boolean isGroup(final String[] classes) {
        boolean isGroup = false;
        
        for(final String aClass : classes) {
            if (aClass.equalsIgnoreCase("group")) {
                isGroup = true;
                break;
            }
        }

        return isGroup;
    }

    /**
     * Builds (|(distinguishedName=...)(distinguishedName=...)) with one term per DN, each value
     * passed through escapeDN. A one-element list still gets the OR wrapper.
     */
    private String buildDnFilter(final String[] dnList) {
        final StringBuilder dnListBldr = new StringBuilder();
        dnListBldr.append("(|");
        for(final String s : dnList) {
            dnListBldr.append("(distinguishedName=").append(escapeDN(s)).append(")");
        }
        dnListBldr.append(")");

        return dnListBldr.toString();
    }

    /**
     * 
     * @param attributeMap
     * @return Map of key:value pair, where key is the attribute name and value is the String[] of attribute values
     */
    private Map<String, String[]> buildAttributeMapArray(final Map<String,List<Object>> attributeMap) {
        // Converts each value list into a String array of the values' toString() text and keeps
        // the attribute keys. An empty list becomes an empty array.
        final Map<String, String[]> attributes = new HashMap<String, String[]>();
        
        for (final String anAttKey : attributeMap.keySet()) {
            final List<Object> attValues = attributeMap.get(anAttKey);
            final List<String> attValueArr = new ArrayList<String>();
            
            for(final Object object : attValues) {
                final String s = object.toString();
                attValueArr.add(s);
            }
            
            attributes.put(anAttKey, attValueArr.toArray(new String[0]));
        }
        
        return attributes;
    }
    
    /**
     * Looks up the given distribution group address in LDAP, expands its sub-groups and members and records the
     * resulting recipients, user keys and group addresses in the dist list metadata and the cache.
     * 
     * @param target The distribution group address to expand
     * @param requireAttributes A list of required attributes that must be returned from LDAP
     * @param expandAttributes Attributes whose DN values are expanded, may be null
     * @param maxResults Sets the search controls number of maximum return values
     * @param cacheManager
     * @param distListMetaData
     * @param report
     */
    public void applyDistListGroupExpansion(final InternetAddress target, final String[] requireAttributes, final String[] expandAttributes, final int maxResults,
            final IJEMHCacheManager cacheManager,           
            final IJEMHDistListMetaData distListMetaData, 
            final IJEMHInboundReport report) {

        // Every failure is caught and reported rather than thrown. The summary at the end is
        // logged and reported whether the lookup succeeded or not.
        LOG.debug("applyDistListGroupExpansion()");
     
        // Timing starts before the connection reset, so the reported duration includes
        // reconnecting.
        final long start = System.currentTimeMillis();
        final List<LDAPQueryResult> restResultListDto = new ArrayList<LDAPQueryResult>();
        final String mailAttr = this.fLdapDto.getLdapUserEmailAttr();

        try {
            resetConnection();

            String ldapFilter = null;
            final String targetAddress = target.getAddress() != null ? LDAPQueryEncoder.encode(target.getAddress()) : null;
            ldapFilter = "(&" + this.fLdapDto.getDlFilter()
                         + "(" + mailAttr + "=" + targetAddress + "))";
            LOG.debug("filter: " + ldapFilter);

            final Map<String, Map<String, List<Object>>> searchResult = searchFor(ldapFilter, requireAttributes, maxResults);
            
            final Iterator<String> keyIterator = searchResult.keySet().iterator();
            
            // Only the entry with the lowest key is expanded, and any further matches are ignored.
            if (keyIterator.hasNext()) {
                
                report.addMessage("LDAP", "Group address found in LDAP: " + target + ", expanding sub-groups and members:");
                
                final String username = keyIterator.next();
                final Map<String, List<Object>> attributeMap = searchResult.get(username);
                
                final LDAPQueryResult aResult = new LDAPQueryResult();
                final List<String> keysToSort = new ArrayList<String>(attributeMap.keySet());     
                // Unlike the other callers, this one leaves attribute names in map order.
                aResult.setAttributes(keysToSort.toArray(new String[0]));
                aResult.setValues(buildAttributeMapArray(attributeMap));

                restResultListDto.add(aResult);

                if (expandAttributes != null) {
                    expandResults(aResult, requireAttributes, expandAttributes, INITIAL_DEPTH);
                }
                logDistListAddressResult(aResult);
                
                final List<LDAPQueryResult> results = aResult.getSubResults();

                final Set<InternetAddress> groupMemberRecipients = new HashSet<InternetAddress>();
                final Set<String> groupMemberUserKeys = new HashSet<String>();
                
                /**
                 * Build the list of distribution group addresses.  As we go we also collect the listing of
                 * unique LDAP member address for the current group (that is used while building the distMetaData and
                 * finally added to the overall cache entry for the group
                 */
                for(final LDAPQueryResult ldapQueryResult : results) {
                    // Each call records the target and any nested group addresses in the
                    // dist-list's group set and merges members and user keys into the two local
                    // sets.
                    final InternetAddress recipient = updateMessageMetaData(cacheManager, report, target, distListMetaData.getDistGroupAddresses(),
                            groupMemberUserKeys, groupMemberRecipients, ldapQueryResult);
                    LOG.debug("Added dist-list group member recipient " + (recipient != null ? recipient.getAddress() : "no address") + ", cumulative data:, distibutionGroupAddresses: " + EMHStringUtils.toCSV(distListMetaData.getDistGroupAddresses()) + 
                            ", groupMemberRecipients: " + EMHStringUtils.toCSV(groupMemberRecipients) +
                            ", groupMemberUserKeys: " + EMHStringUtils.toCSV(groupMemberUserKeys));
                }
                
                LOG.debug("DL expansion for group [" + target.getAddress() + "] contained: " +
                        distListMetaData.getDistGroupAddresses().size() + " sub groups, " +
                        groupMemberRecipients.size() + " recipients, " +
                        groupMemberUserKeys.size() + ", registeredJiraUsers");
                // Group addresses are removed after the members are added. As a result, neither
                // the target nor any nested group, all of which updateMessageMetaData records,
                // remains a recipient, even if it was among the recipients already present.
                distListMetaData.getFinalRecipients().addAll(groupMemberRecipients);
                distListMetaData.getFinalRecipients().removeAll(distListMetaData.getDistGroupAddresses());
                distListMetaData.getFinalRecipientUserKeys().addAll(groupMemberUserKeys);
                
                // The top-level group is cached only when absent, so an existing entry is never
                // overwritten here. Nested groups are cached inside updateMessageMetaData.
                if (cacheManager.getLDAPDistGroupMembers(this.fLdapDto.getID(), target.getAddress()) == null) {
                    cacheManager.putLDAPDistGroupMembers(this.fLdapDto.getID(), target.getAddress(), groupMemberUserKeys, toText(groupMemberRecipients));
                }
            } else {
                final String msg = "No results found for filter: " + ldapFilter;
                LOG.debug(msg);
                
                if (report != null) {
                    report.addMessage("LDAP", msg);
                }
            }
        } catch (final LDAPException e) {
            LOG.error("LDAP exception: " + e.getLocalizedMessage());
            if (report != null) {
                report.addMessage("LDAP", "LDAP failure: " + e.getLocalizedMessage(), e);
            }
        } catch (final Exception e) {
            LOG.error("Unhandled exception querying backend LDAP: " + e.getClass().getSimpleName() + " :" + e.getLocalizedMessage());
            if (report != null) {
                report.addMessage("LDAP", "Unhandled LDAP failure: " + e.getLocalizedMessage(), e);
            }
        }

        // Built from the metadata on every path, so after a failure it shows the counts as they
        // stood.
        final String duration = (System.currentTimeMillis() - start) + " mS"; 
        final String msg = "Searched for LDAP dist group [" + target.getAddress()+  
                            "], found " + distListMetaData.getDistGroupAddresses().size() + 
                            " (" + EMHStringUtils.toCSV(distListMetaData.getDistGroupAddresses()) +
                            "), expanding from " + distListMetaData.getInitialRecipients().size() + " initial recipients (" + EMHStringUtils.toCSV(distListMetaData.getInitialRecipients()) + ") " +
                            "to Expanded set of " + distListMetaData.getFinalRecipients().size() + 
                            " (" + EMHStringUtils.toCSV(distListMetaData.getFinalRecipients()) +
                            ") addressees overall.  Query took " + duration;
        LOG.debug(msg);
        
        if (report != null) {
            report.addMessage("LDAP", msg);
        }
    }
    
    /**
     * Reduces addresses to their plain address text, dropping any personal names. The set merges
     * duplicates.
     */
    private Set<String> toText(final Set<InternetAddress> uniqueAddressees) {
        final Set<String> asTextAddresses = new HashSet<String>(uniqueAddressees.size());
        
        for(final InternetAddress anAddress : uniqueAddressees) {
            asTextAddresses.add(anAddress.getAddress());
        }
        
        return asTextAddresses;
    }
    
    /**
     * Find distinct / unique email address 
     * @param distListAddresses
     * @param requireAttributes
     * @param expandAttributes
     * @param maxResults
     * @param msgMetaData
     * @param config
     * @param cacheManager
     * @param report
     */
    public void getUniqueUserList(final String[] distListAddresses, final String[] requireAttributes, final String[] expandAttributes, final int maxResults,
            final IJEMHMessageMetaData msgMetaData, final IJEMHRuntimeConfig config, final IJEMHCacheManager cacheManager, final IJEMHInboundReport report) {
        // Looks up the given list addresses with one query and expands the first match into a
        // member tree with all attributes. It then collects the distinct users by first mail value
        // and adds the Jira user keys of the registered ones to msgMetaData. Failures are caught
        // and reported, never thrown.
        LOG.debug("getUniqueUserList()");
        
        final long start = System.currentTimeMillis();
        final List<LDAPQueryResult> resultListDto = new ArrayList<LDAPQueryResult>();
        final LDAPQueryResultList restResultWrapper = new LDAPQueryResultList(resultListDto);
        final String mailAttr = this.fLdapDto.getLdapUserEmailAttr();

        try {
            resetConnection();
            final StringBuilder sb = new StringBuilder();
            sb.append("(&");
            sb.append(this.fLdapDto.getDlFilter());
            sb.append("(|");
            for(String distListAddress : distListAddresses) {
                distListAddress = LDAPQueryEncoder.encode(distListAddress);
                sb.append("(").append(mailAttr).append("=").append(distListAddress).append(")");
            }
            sb.append(")");
            sb.append(")");
            final String ldapFilter = sb.toString();
            LOG.debug("LDAP user for users: " + ldapFilter);
            
            final Map<String, Map<String, List<Object>>> searchResult = searchFor(ldapFilter, requireAttributes, maxResults);
            
            final Iterator<String> keyIterator = searchResult.keySet().iterator();
            
            // Only the first match in key order is used, even when several list addresses were
            // found.
            if (keyIterator.hasNext()) {
                
                final String username = keyIterator.next();
                final Map<String, List<Object>> attributeMap = searchResult.get(username);

                final LDAPQueryResult aResult = new LDAPQueryResult();
                final List<String> keysToSort = new ArrayList<String>(attributeMap.keySet());
                Collections.sort(keysToSort);
                aResult.setAttributes(keysToSort.toArray(new String[0]));
                aResult.setValues(buildAttributeMapArray(attributeMap));
                resultListDto.add(aResult);

                if (expandAttributes != null) {
                    final String[] requiredAttributes = null; // direct address expansion ideally wants ALL returnable attributes for the addressable member 
                    expandResults(aResult, requiredAttributes, expandAttributes, INITIAL_DEPTH);
                }
                
                logResult(aResult);
            } else {
                final String msg = "No results found for filter: " + ldapFilter;
                LOG.debug(msg);
                
                if (report != null) {
                    report.addMessage("LDAP", msg);
                }
            }
            
            /**
             * Collect the unique user addresses from the results and their sub-results
             */
            final Map<String, LDAPQueryResult> uniqueUserSearchResults = new HashMap<String, LDAPQueryResult>();
            // Read back from the wrapper. When nothing matched it is empty, and the steps below
            // add no keys.
            final List<LDAPQueryResult> results = restResultWrapper.getResults();
            
            for(final LDAPQueryResult ldapQueryResult : results) {
                addResult(uniqueUserSearchResults, ldapQueryResult);
            }

            collectUserKeysOfRegisteredJiraUserRecipients(config, cacheManager, report, uniqueUserSearchResults, msgMetaData);
            
            final String foundMsg = "Found " + msgMetaData.getFinalRecipientUserKeys().size() + " total unique LDAP users registered in JIRA with an account (of some kind)";
            LOG.debug(foundMsg);
            
            if (report != null) {
                report.addMessage("LDAP", foundMsg);
            }

        } catch (final LDAPException e) {
            LOG.error("LDAP exception: " + e.getLocalizedMessage());
            if (report != null) {
                report.addMessage("LDAP", "LDAP failure: " + e.getLocalizedMessage(), e);
            }
        } catch (final Exception e) {
            LOG.error("Unhandled exception querying backend LDAP: " + e.getClass().getSimpleName() + " :" + e.getLocalizedMessage());
            if (report != null) {
                report.addMessage("LDAP", "Unhandled LDAP failure: " + e.getLocalizedMessage(), e);
            }
        }
        
        final String duration = (System.currentTimeMillis() - start) + " mS"; 
        if (report != null) {
            report.addMessage("LDAP", "LDAP dist list expansion query took: " + duration);
        }
        LOG.debug("Query time: " + duration);
    }

    /**
     * Walks the unique addresses in sorted order and skips those the addressee locator reports as
     * a match. For each Jira user found by e-mail, it adds the key to the message's final
     * recipient key set. Unknown addresses are only reported, and no users are created even when
     * createUsers is on.
     */
    private void collectUserKeysOfRegisteredJiraUserRecipients(final IJEMHRuntimeConfig config,
            final IJEMHCacheManager cacheManager, final IJEMHInboundReport report,
            final Map<String, LDAPQueryResult> uniqueUsers, final IJEMHMessageMetaData msgMetaData)
            throws AddressException {
        final Set<String> recipientUserKeys = msgMetaData.getFinalRecipientUserKeys();
        final JemhAddresseeLocator addresseeLocator = new JemhAddresseeLocator(report);

        
        LOG.debug("Found " + uniqueUsers.size() + " unique LDAP users");

        final List<String> sortedEmailAddresses = new ArrayList<String>(uniqueUsers.keySet());
        Collections.sort(sortedEmailAddresses);
        
        for(final String anAddress : sortedEmailAddresses) {

            // new InternetAddress throws AddressException for a malformed address. That ends the
            // whole walk and is caught as a generic failure in getUniqueUserList.
            if (addresseeLocator.isAddressJemhAddresseeMatch(config, new InternetAddress(anAddress))) {
                if (report != null) {
                    report.addMessage("LDAP", "Ignoring address matching jemhCatchEmail: " + anAddress);
                }
                continue;
            }
        
            LOG.error("TODO: USE CROWD USER SERVICE TO FIND USER BY EMAIL");
            JiraThreadLocalUtils.preCall();
            // A null result means no Jira user was found for the address.
            final ApplicationUser aUser = UserUtils.getUserByEmail(anAddress);
        
            if (aUser != null) {
                recipientUserKeys.add(aUser.getKey());
            } else if (report != null) {
                final StringBuilder errsb = new StringBuilder();
                errsb.append("Address ").append(anAddress).append(" could not be related to a JIRA user");
                if (config.isCreateUsers()) {
                    errsb.append(" (createUsers set but ignored for dist-list members)");
                }
                
                report.addMessage("LDAP", errsb.toString());
            }
        }
    }
    
    /**
     * Recursively traverse the data collector looking for unique user data to add to the results map
     * @param uniqueUsers Unique user datastore.  Lookup by email address
     * @param ldapQueryResult Existing (sub-)query result to extract data from 
     */
    private void addResult(final Map<String, LDAPQueryResult> uniqueUsers, final LDAPQueryResult ldapQueryResult) {
        // Users are keyed by their first mail value, and only the first result seen for an address
        // is kept; users without mail are skipped. Groups are walked recursively through their
        // sub-results, and entries that are neither are ignored. Every visited result needs
        // objectClass values.
        final Map<String, String[]> valueMap = ldapQueryResult.getValues();
        final String[] objectClasses = valueMap.get("objectClass");
        if (isUser(objectClasses)) {

            final String[] mailPossibilities = valueMap.get("mail");
            final String[] dn = valueMap.get("distinguishedName");
            
            if (mailPossibilities != null) {

                if (!uniqueUsers.containsKey(mailPossibilities[0])) {
                    uniqueUsers.put(mailPossibilities[0], ldapQueryResult);
                }
            } else if ((dn != null) && (dn[0] != null)) {
                LOG.debug("ignoring user without mail attribute, DN=" + dn[0]);
            }
        } else if (isGroup(objectClasses)) {
            final List<LDAPQueryResult> subResults = ldapQueryResult.getSubResults();
            
            for(final LDAPQueryResult ldapQueryResult2 : subResults) {
                addResult(uniqueUsers, ldapQueryResult2);
            }
        }
    }
    
    /**
     * 
     * @param cacheManager Cache of already expanded distribution groups
     * @param report
     * @param parentDistributionGroupAddress used only for extremely verbose report logging
     * @param distributionGroupAddresses
     * @param parentGroupMemberUserKeys
     * @param parentGroupMemberRecipients Unique addressees that make up this object and all of its sub-groups 
     * @param ldapQueryResult
     * @return the recipient address if the result is a user with a mail attribute, otherwise null
     * @throws AddressException
     */
    private InternetAddress updateMessageMetaData(final IJEMHCacheManager cacheManager,
            final IJEMHInboundReport report,
            final InternetAddress parentDistributionGroupAddress,
            final Set<InternetAddress> distributionGroupAddresses, 
            final Set<String> parentGroupMemberUserKeys, 
            final Set<InternetAddress> parentGroupMemberRecipients, final LDAPQueryResult ldapQueryResult) throws AddressException {
                
        // Adds one result, and for a group everything below it, to the parent's sets. A user adds
        // its first mail address and, when a Jira user has that e-mail, its key. Example: target T
        // holds user u and group G, which holds user v. Afterwards the group set holds T and G,
        // the recipients are u and v, and G is cached with v.
        InternetAddress localRecipient = null;
        
        final Map<String, String[]> valueMap = ldapQueryResult.getValues();
        final String[] objectClasses = valueMap.get("objectClass");
        final String[] mailPossibilities = valueMap.get("mail");
    
        /**
         * Preserve local propagation of data from sub-objects because we MUST cache the group after we have ALL of its members.
         */
        final Set<InternetAddress> localDistributionGroupAddresses = new HashSet<InternetAddress>();
        final Set<InternetAddress> localLevelRecipients = new HashSet<InternetAddress>();
        final Set<String> localLevelUserKeys = new HashSet<String>();
        
        // An entry without a mail attribute adds nothing of its own. Only the parent group address
        // is recorded for it below.
        if (mailPossibilities != null) {
            if (isUser(objectClasses)) {
                if (mailPossibilities.length > 0) {
                    localRecipient = new InternetAddress(mailPossibilities[0]);

                    localLevelRecipients.add(localRecipient);
                    
                    LOG.debug("Adding [" + parentDistributionGroupAddress.getAddress() + "] localRecipient : " + localRecipient.getAddress());

                    JiraThreadLocalUtils.preCall();
                    final ApplicationUser aUser = UserUtils.getUserByEmail(localRecipient.getAddress());
                    
                    if (aUser != null) {
                        localLevelUserKeys.add(aUser.getKey());

                        LOG.debug("Adding [" + parentDistributionGroupAddress.getAddress() + "] associated userKey : " + aUser.getKey());
                    }
                } else {
                    LOG.debug("LDAP record has no mail attribute");
                }
            } else if (isGroup(objectClasses)) {
                if (mailPossibilities.length > 0) {
                    final String groupAddress = mailPossibilities[0];
                    final InternetAddress groupAddressObj = new InternetAddress(groupAddress);
                    localDistributionGroupAddresses.add(groupAddressObj);
                    // Cache reads and writes are keyed by the DTO's ID and the group's first mail
                    // value.
                    final IJEMHCachedLDAPDistGroupMembers cachedResult = cacheManager.getLDAPDistGroupMembers(this.fLdapDto.getID(), groupAddress);
                    
                    if (cachedResult == null) {
                        final List<LDAPQueryResult> subResults = ldapQueryResult.getSubResults();
                        // On a miss, the local sets are passed to the children as their parent
                        // sets. When the loop ends, they therefore hold the group's full nested
                        // membership.
                        for (final LDAPQueryResult subResultQuery : subResults) {
                            updateMessageMetaData(cacheManager, report, groupAddressObj, localDistributionGroupAddresses, localLevelUserKeys, localLevelRecipients, subResultQuery);
                        }
                        
                        // A group with neither recipients nor user keys is not cached, so it is
                        // expanded again the next time it appears.
                        if (!localLevelRecipients.isEmpty() || !localLevelUserKeys.isEmpty()) {
                            final String msg = "Distribution List [" + groupAddress + "] cache MISS (now added), has " + localLevelRecipients.size() + 
                                    " recipients and " + localLevelUserKeys.size() + " registered Jira users"; 
                            LOG.debug(msg);
                            report.addMessage("LDAP", msg);
                            
                            cacheManager.putLDAPDistGroupMembers(this.fLdapDto.getID(), groupAddressObj.getAddress(), localLevelUserKeys, toText(localLevelRecipients));
                        }
                    } else { 
                        // On a hit, the cached addresses and user keys are used as they are, and
                        // this group's sub-results are not visited.
                        distributionGroupAddresses.add(new InternetAddress(cachedResult.getGroupAddress()));
                        final Set<String> cachedMemberAddresses = cachedResult.getMemberAddresses();
                        final Set<String> cachedMemberUserKeys = cachedResult.getUserKeys();
                        
                        if (cachedMemberAddresses != null && !cachedMemberAddresses.isEmpty()) {
                            for(final String cachedAddress : cachedMemberAddresses) {
                                final InternetAddress recipient = new InternetAddress(cachedAddress);
                                localLevelRecipients.add(recipient);
                            }
                            LOG.debug("Adding [" + parentDistributionGroupAddress.getAddress() + "] " + cachedMemberAddresses.size() + " cached recipient: " + EMHStringUtils.toCSV(localLevelRecipients));
                        }
                        
                        if (cachedMemberUserKeys != null && !cachedMemberUserKeys.isEmpty()) {
                            LOG.debug("Adding [" + parentDistributionGroupAddress.getAddress() + "] " + cachedMemberUserKeys.size() + " cached userKeys: " + EMHStringUtils.toCSV(cachedMemberUserKeys));
                            localLevelUserKeys.addAll(cachedMemberUserKeys);
                        }
                        
                        final String msg = "Distribution List [" + cachedResult.getGroupAddress() + "] cache HIT, has " + (cachedMemberAddresses != null ? cachedMemberAddresses.size() : 0) + " recipients and (currently) " + (cachedMemberUserKeys != null ? cachedMemberUserKeys.size() : 0) + " registered Jira users";
                        LOG.debug(msg);
                        report.addMessage("LDAP", msg);
                    }
                    LOG.debug("DL sub-list expansion for group [" + groupAddressObj.getAddress() +
                            "] contained: " + localDistributionGroupAddresses.size() + " sub groups, " +
                            localLevelRecipients.size() + " recipients, " +
                            localLevelUserKeys.size() + ", registeredJiraUsers");
                }
            }
        }
        
        /**
         * In all cases where we have an object, populate the required data structures with what we have 
         */
        distributionGroupAddresses.add(parentDistributionGroupAddress);
        
        // The parent address has just been recorded regardless of the entry's type. Local sets are
        // merged into the parent's sets only when they are not empty, which is how nested members
        // climb one level per return to the top-level sets.
        if (!localDistributionGroupAddresses.isEmpty()) {
            distributionGroupAddresses.addAll(localDistributionGroupAddresses);
        }
        
        if (!localLevelRecipients.isEmpty()) {
            parentGroupMemberRecipients.addAll(localLevelRecipients);
        }
        
        if (!localLevelUserKeys.isEmpty()) {
            parentGroupMemberUserKeys.addAll(localLevelUserKeys);
        }
        
        // Non-null only for user entries that have a mail value. The caller uses it just for
        // logging.
        return localRecipient;
    }

    /**
     * Escapes a DN value with Rdn.escapeValue, which backslash-escapes characters that are special
     * in a DN, such as commas and plus signs.
     */
    public String escapeDN(final String dnIn) {
        return Rdn.escapeValue(dnIn);
    }
}
