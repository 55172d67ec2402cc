package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;
import com.rentavan.jira.emh.rest.ui.model.DailyUsageSummaryBean;
import com.rentavan.jira.emh.rest.ui.model.HourlyUsageSummaryBean;
import com.rentavan.jira.emh.rest.ui.model.MonthlyUsageSummaryBean;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.cache.IJEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.service.cache.IJEMHCachedProfileUpdateInfo;
import com.rentavan.jira.emh.service.cache.IJEMHCachedUserMacro;
import com.rentavan.jira.emh.service.cache.JEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFeatureEnablementEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Cache manager interface
 *
 */
public interface IJEMHCacheManager {

    // Templates

    /**
     * return a cached template or null if none.
     *
     * @param templateSetId profile's templateSetId
     * @return cached template, or null if none.
     */
    JEMHCachedTemplate getTemplateSet(Integer templateSetId);

    /**
     * push template set into cache
     *
     * @param templateSetEntity AO entity version of template set attributes
     * @return the pushed item ...
     */
    JEMHCachedTemplate putTemplateSet(JEMHTemplateSetEntity templateSetEntity);

    /**
     * flush a specific template set
     *
     * @param templateSetID templateset id
     */
    void deleteTemplateSet(int templateSetID);

    /**
     * Generate template cache stats
     */
    List<CachedTemplateStatusBean> getTemplateCacheStats();

    /**
     *
     * To cache incoming user macros
     *
     * @param macros incoming user macros
     */
    void setUserMacros(String macros);

    /**
     * @return cached macros
     */
    IJEMHCachedUserMacro getUserMacros();

    /**
     * produce a list of the macros
     */
    List<CachedMacroStatusBean> getMacroCacheStats();

    // Feature enablement

    FeatureEnablementBean getFeatureEnablement();

    /**
     * Caches the entity form, while getFeatureEnablement returns a FeatureEnablementBean.
     */
    void putFeatureEnablement(JEMHFeatureEnablementEntity feature);

    // Notification History Data

    IJEMHCachedNotifHistEnablement getNotifHistEnabled(Long issueId);

    /**
     * Entries are keyed by issue id, and getNotifHistEnabled reads them back using that id.
     */
    IJEMHCachedNotifHistEnablement putNotifHistEnabled(JEMHCachedNotifHistEnablement jemhCachedNotifHistEnablement);

    /**
     * Removes a single entry. The caller passes the cached object, not an issue id.
     */
    void deleteNotifHist(IJEMHCachedNotifHistEnablement jemhCachedNotifHistEnablement);

    // LDAP Distribution List Cache

    IJEMHCachedLDAPDistGroupMembers getLDAPDistGroupMembers(int profileId, String ldapPropertyName);

    /**
     * Both sets are stored under the pair profileId and ldapPropertyName. Reading and deleting use
     * the same pair, and flushLDAPGroupCache removes every pair at once.
     */
    IJEMHCachedLDAPDistGroupMembers putLDAPDistGroupMembers(int profileId, String ldapPropertyName,
            Set<String> ldapUsernames, Set<String> ldapAlternateAddresses);

    void deleteLDAPDistGroupMembers(int profileId, String ldapPropertyName);

    // Audit Definition Data ...

    IJEMHCachedAuditConfig getCachedAuditConfig();

    /**
     * Replaces the single cached audit configuration that getCachedAuditConfig returns.
     */
    IJEMHCachedAuditConfig putAuditConfig(JEMHAuditConfigEntity configuration);

    void flushAuditConfigCache();

    // Flush ...

    void flushAll();

    /**
     * Flush all LDAP group members
     */
    void flushLDAPGroupCache();

    // Cached Profile DAO ...

    IJEMHCachedProfileUpdateInfo getProfileUpdatedInfo(int profileId);

    /**
     * Removes every cached profile. After this, getProfileCount reports only profiles cached again
     * since the call.
     */
    void deleteAllProfiles();

    int getProfileCount();

    ProfileBean getProfile(int profileID);

    void deleteProfileFromCache(int profileID);

    /**
     * Reloads one profile by id, unlike deleteProfileFromCache, which only drops it.
     */
    void refreshCachedProfile(int profileID);
    
    // Usage summaries
    
    public HourlyUsageSummaryBean getHourlyUsageSummary();
    
    /**
     * Each summary period (hourly, daily, monthly) has its own getter and delete.
     */
    public void deleteHourlyUsageSummary();
    
    public DailyUsageSummaryBean getDailyUsageSummary();
    
    public void deleteDailyUsageSummary();
    
    public MonthlyUsageSummaryBean getMonthlyUsageSummary();
    
    public void deleteMonthlyUsageSummary();    

    // Limits (hourly,daily,monthly)
    
    public int        getCachedLimit( String limitPeriod );
    
    /**
     * limitPeriod is one of hourly, daily or monthly, the same string used by getCachedLimit and
     * refreshCachedLimit.
     */
    public int        getCachedLimitExpire( String limitPeriod );
    
    public Properties getCachedDefaultLimits();
    
    /**
     * Reports for one period whether a last-update marker is held, separate from the shared
     * getLimitLastTimeUpdate.
     */
    public boolean    isLimitLastUpdate( String limitPeriod );

    public long       getLimitLastTimeUpdate();
    
    /**
     * The timestamp is looked up per node name, so each node in a cluster can have its own start
     * time.
     */
    public long       getNodeStartTimestamp( String nodeName );
    
    /**
     * nowPeriod comes from the caller and is not read from the clock here, so refreshes follow the
     * caller's idea of the current period.
     */
    public void refreshCachedLimit( String limitPeriod , String nowPeriod );
    
    /**
     * Prepares the caches before use.
     */
    public void initCaches();

    /**
     * Clears the cached limits, while flushAll covers every cache.
     */
    void deleteAllLimits();

}
