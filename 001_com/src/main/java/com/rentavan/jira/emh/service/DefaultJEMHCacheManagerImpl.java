/*
 * Builds and fronts a set of cluster-replicated caches obtained from the host CacheManager, plus
 * one node-local expiring map of profiles, with each replicated cache backed by a loader that
 * fills misses. initCaches must run before any other method, because every Cache field stays null
 * until then. The limit cache must be created first, because the other caches read their sizes and
 * expiry hours from it through getCachedLimit and getCachedLimitExpire. Single-value caches such
 * as user macros, audit config and usage summaries sit under a fixed key, while LDAP group entries
 * are keyed by insertion time and found by scanning their values. Profiles are held locally and
 * checked against a replicated last-updated time, so a node rebuilds its copy when that time
 * changes.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.util.map.CacheObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.ao.IJEMHLimitEntityDef;
import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.DailyUsageSummaryBean;
import com.rentavan.jira.emh.rest.ui.model.HourlyUsageSummaryBean;
import com.rentavan.jira.emh.rest.ui.model.MonthlyUsageSummaryBean;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.cache.IJEMHCachedFeatureEnablement;
import com.rentavan.jira.emh.service.cache.IJEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.service.cache.IJEMHCachedProfileUpdateInfo;
import com.rentavan.jira.emh.service.cache.IJEMHCachedUserMacro;
import com.rentavan.jira.emh.service.cache.JEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.cache.JEMHCachedDailyUsage;
import com.rentavan.jira.emh.service.cache.JEMHCachedFeatureEnablement;
import com.rentavan.jira.emh.service.cache.JEMHCachedHourlyUsage;
import com.rentavan.jira.emh.service.cache.JEMHCachedLDAPDistGroupMembers;
import com.rentavan.jira.emh.service.cache.JEMHCachedMonthlyUsage;
import com.rentavan.jira.emh.service.cache.JEMHCachedNotifHistEnablement;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.service.cache.JEMHCachedUserMacros;
import com.rentavan.jira.emh.service.loader.JEMHAuditConfigCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHDailyUsageCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHFeatureEnablementCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHHourlyUsageCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHLDAPDistGroupMemberCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHLimitLoader;
import com.rentavan.jira.emh.service.loader.JEMHMonthlyUsageCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHNotifHistCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHProfileUpdatedInfoCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHTemplateSetCacheLoader;
import com.rentavan.jira.emh.service.loader.JEMHUserMacroCacheLoader;
import com.rentavan.jira.emh.ui.JemhStaticAccessorImpl;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFeatureEnablementEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLimitEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cache manager for JEMH related caches.
 */
@Component
public class DefaultJEMHCacheManagerImpl implements IJEMHCacheManager
{
    private static final Logger LOG = Logger.getLogger(DefaultJEMHCacheManagerImpl.class);

    /**
     * Fixed key under which the single-entry caches (user macros and the hourly, daily and monthly
     * usage summaries) hold their one value.
     */
    private static final Long ONE = 1L;

    private final IJEMHActiveObjectService fAos;

    private final JEMHDataService fJemhDataService;

    /**
     * Used, together with the data service, license manager, data accessor and velocity manager,
     * to build a ProfileExporter whenever a profile bean has to be rebuilt.
     */
    private final JiraStaticAccessor fJiraStaticAccessor;

    private final PluginLicenseManager fPluginLicenseManager;

    /**
     * Also supplies the cluster node id that initCaches uses to record this node's start time.
     */
    private final JiraDataAccessor fJiraDataAccessor;

    private final IJEMHVelocityManager fVelocityManager;

    /**
     * Host cache factory; initCaches asks it for each replicated cache by name, passing a loader
     * and settings.
     */
    private CacheManager fJiraCacheManager;

    /**
     * Read only once, in initCaches, to load the default limit properties.
     */
    private IJEMHLimitManager fJemhLimitManager;

    /**
     * Static, so every instance of this component shares the same caches; assigned only by
     * initCaches and null before it runs.
     */
    private static Cache<Long, CacheObject<JEMHCachedTemplate>> gTemplateCache;

    private static Cache<Long, CacheObject<IJEMHCachedUserMacro>> gMacroCache;

    private static Cache<Long, CacheObject<IJEMHCachedFeatureEnablement>> gFeatureEnablementCache;

    private static Cache<Long, CacheObject<IJEMHCachedNotifHistEnablement>> gNotifHistEnabledCache;

    /**
     * Keyed by insertion time in milliseconds rather than by group; lookups and deletes scan every
     * value for a matching config id and address.
     */
    private static Cache<Long, CacheObject<IJEMHCachedLDAPDistGroupMembers>> gLDAPDistgroupMembersCache;
    
    /**
     * Holds at most one entry, always under key 0, written by putAuditConfig.
     */
    private static Cache<Integer, CacheObject<IJEMHCachedAuditConfig>> gAuditConfigCache;

    /**
     * Keyed by profile id; getProfile compares the last-updated time held here with the updated
     * time of the local profile copy.
     */
    private static Cache<Integer, CacheObject<IJEMHCachedProfileUpdateInfo>> gProfileUpdatedInfoCache;

    /* Hold profile beans with a one day expiration */
    private static final PassiveExpiringMap.ConstantTimeToLiveExpirationPolicy<Integer, ProfileBean> PROFILE_EXPIRATION_POLICY = new PassiveExpiringMap.ConstantTimeToLiveExpirationPolicy<Integer, ProfileBean>(
            1, TimeUnit.DAYS);

    /**
     * Node-local and not replicated: each entry expires one day after it is put, and
     * synchronizedMap serialises access because PassiveExpiringMap is not thread-safe by itself.
     */
    private static final Map<Integer, ProfileBean> gProfileCache = Collections
            .synchronizedMap((Map) new PassiveExpiringMap(PROFILE_EXPIRATION_POLICY, new HashMap<Integer, ProfileBean>()));

    /**
     * The three usage caches each hold a single summary bean under key ONE.
     */
    private static Cache<Long, CacheObject<HourlyUsageSummaryBean>> gHourlyUsageCache;

    private static Cache<Long, CacheObject<DailyUsageSummaryBean>> gDailyUsageCache;

    private static Cache<Long, CacheObject<MonthlyUsageSummaryBean>> gMonthlyUsageCache;

    /**
     * Maps limit keys to strings of the form "max" or "max,hours"; the same cache also holds the
     * limit-change timestamp and node start times as millisecond strings.
     */
    private static Cache<String, CacheObject<String>> gLimitCache;

    /* Holds the default limit properties */
    private static Properties fCachedDefaultLimits;

    /**
     * Only stores collaborators; no cache exists until initCaches is called.
     */
    @Autowired
    public DefaultJEMHCacheManagerImpl(
            final IJEMHActiveObjectService aos,
            final JEMHDataService jemhDataService,
            @ComponentImport final CacheManager jiraCacheManager,
            final JiraStaticAccessor jiraStaticAccessor,
            @ComponentImport final PluginLicenseManager pluginLicenseManager,
            final JiraDataAccessor jiraDataAccessor,
            final JEMHModuleFactory jemhModuleFactory,
            final IJEMHVelocityManager velocityManager,
            final APIAccessor apiAccessor,
            IJEMHLimitManager jemhLimitManager)
    {
        this.fAos = aos;
        this.fJemhDataService = jemhDataService;
        this.fJiraStaticAccessor = jiraStaticAccessor;
        this.fPluginLicenseManager = pluginLicenseManager;
        this.fJiraDataAccessor = jiraDataAccessor;
        this.fVelocityManager = velocityManager;
        fJiraCacheManager = jiraCacheManager;
        fJemhLimitManager = jemhLimitManager;
    }

    @Override
    public void initCaches() {

        LOG.debug("cacheInit()");

        // Must come first: these defaults feed both the limit loader built next and the null
        // fallback inside getCachedLimit and getCachedLimitExpire.
        fCachedDefaultLimits = fJemhLimitManager.loadDefaultLimitProperties();

        // Created before every other cache because their maxEntries and expiry values come from
        // getCachedLimit and getCachedLimitExpire, which read this cache. Values are replicated to
        // other nodes by copy, asynchronously, with at most 1000 entries, each dropped after an
        // hour without access.
        gLimitCache = fJiraCacheManager.getCache(IJEMHLimitEntityDef.class.getName() + ".cache",
                new JEMHLimitLoader(fAos, fCachedDefaultLimits),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(1000)
                        .expireAfterAccess(1, TimeUnit.HOURS)
                        .flushable()
                        .build());

        // Size and expiry come from the "cache.templateCache" limit; a value of "500,12" gives 500
        // entries kept for 12 hours after last access. If the key cannot be read, both methods
        // return -1.
        gTemplateCache = fJiraCacheManager.getCache(JEMHCachedTemplate.class.getName() + ".cache",
                new JEMHTemplateSetCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(getCachedLimit("cache.templateCache"))
                        .expireAfterAccess(getCachedLimitExpire("cache.templateCache"), TimeUnit.HOURS)
                        .flushable()
                        .build());

        // User macros live under the single key ONE, so the configured size mainly bounds nothing
        // beyond that one entry; expiry still uses the limit value.
        gMacroCache = fJiraCacheManager.getCache(IJEMHCachedUserMacro.class.getName() + ".cache",
                new JEMHUserMacroCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(getCachedLimit("cache.userMacroCache"))
                        .expireAfterAccess(getCachedLimitExpire("cache.userMacroCache"), TimeUnit.HOURS)
                        .flushable()
                        .build());

        // Size and expiry are fixed here rather than read from the limits, unlike the template and
        // macro caches.
        gFeatureEnablementCache = fJiraCacheManager.getCache(
                IJEMHCachedFeatureEnablement.class.getName() + ".cache",
                new JEMHFeatureEnablementCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(10)
                        .expireAfterAccess(1, TimeUnit.HOURS)
                        .flushable()
                        .build());

        // Keyed by project id with a fixed cap of 5 entries, so projects beyond that compete for
        // space and are reloaded on demand.
        gNotifHistEnabledCache = fJiraCacheManager.getCache(
                IJEMHCachedNotifHistEnablement.class.getName() + ".cache",
                new JEMHNotifHistCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(5)
                        .expireAfterAccess(1, TimeUnit.HOURS)
                        .flushable()
                        .build());

        // This loader is constructed without the Active Objects service, unlike the other loaders
        // here.
        gLDAPDistgroupMembersCache = fJiraCacheManager.getCache(
                IJEMHCachedLDAPDistGroupMembers.class.getName() + ".cache",
                new JEMHLDAPDistGroupMemberCacheLoader(),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(getCachedLimit("cache.ldapDistgroupMembersCache"))
                        .expireAfterAccess(getCachedLimitExpire("cache.ldapDistgroupMembersCache"), TimeUnit.HOURS)
                        .flushable()
                        .build());

        // Uses expireAfterWrite, so an entry ages from its last put even while it is being read,
        // and is then reloaded by its loader.
        gProfileUpdatedInfoCache = fJiraCacheManager.getCache(
                IJEMHCachedProfileUpdateInfo.class.getName() + ".cache",
                new JEMHProfileUpdatedInfoCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(getCachedLimit("cache.profileUpdatedInfoCache"))
                        .expireAfterWrite(getCachedLimitExpire("cache.profileUpdatedInfoCache"), TimeUnit.HOURS)
                        .flushable()
                        .build());

        // maxEntries of 1 matches the single key 0 used by getCachedAuditConfig and
        // putAuditConfig.
        gAuditConfigCache = fJiraCacheManager.getCache(
                IJEMHCachedAuditConfig.class.getName() + ".cache",
                new JEMHAuditConfigCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(1)
                        .expireAfterWrite(1, TimeUnit.HOURS)
                        .flushable()
                        .build());

        // The usage caches take size and expiry from their own limit keys and rebuild the summary
        // through the loader after a delete.
        gHourlyUsageCache = fJiraCacheManager.getCache(
                JEMHCachedHourlyUsage.class.getName() + ".cache",
                new JEMHHourlyUsageCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(getCachedLimit("cache.usageHourlyCache"))
                        .expireAfterAccess(getCachedLimitExpire("cache.usageHourlyCache"), TimeUnit.HOURS)
                        .flushable()
                        .build());


        gDailyUsageCache = fJiraCacheManager.getCache(
                JEMHCachedDailyUsage.class.getName() + ".cache",
                new JEMHDailyUsageCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(getCachedLimit("cache.usageDailyCache"))
                        .expireAfterAccess(getCachedLimitExpire("cache.usageDailyCache"), TimeUnit.HOURS)
                        .flushable()
                        .build());


        gMonthlyUsageCache = fJiraCacheManager.getCache(
                JEMHCachedMonthlyUsage.class.getName() + ".cache",
                new JEMHMonthlyUsageCacheLoader(fAos),
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .replicateAsynchronously()
                        .maxEntries(getCachedLimit("cache.usageMonthlyCache"))
                        .expireAfterAccess(getCachedLimitExpire("cache.usageMonthlyCache"), TimeUnit.HOURS)
                        .flushable()
                        .build());

        // Record the start time of this cluster node
        fAos.putNodeStarted("node." + fJiraDataAccessor.getClusterNodeId(),""+System.currentTimeMillis());
    }

    /**
     * Reads key ONE; on a miss the loader supplies the entry. An absent entry returns null, and
     * any exception is logged and also returns null.
     */
    @Override
    public IJEMHCachedUserMacro getUserMacros() {
        IJEMHCachedUserMacro macros = null;
        try {
            CacheObject<IJEMHCachedUserMacro> cachedObj = gMacroCache.get(ONE);
            if (cachedObj != null) {
                macros = cachedObj.getValue();
            }
        } catch (Exception e) {
            LOG.error("No usermacro defined yet: " + e.getLocalizedMessage());
        }
        return macros;
    }

    /**
     * Linear scan over all keys, since the key is only an insertion time; returns the first entry
     * whose config id matches exactly and whose address matches ignoring case, or null when
     * nothing matches or an exception occurs.
     */
    @Override
    public IJEMHCachedLDAPDistGroupMembers getLDAPDistGroupMembers(final int ldapConfigId,
                                                                   final String groupAddress) {
        IJEMHCachedLDAPDistGroupMembers ret = null;
        try {
            // Keys are read once; an entry that expires or is removed between getKeys and get
            // returns null and is skipped below.
            Collection<Long> allKeys = gLDAPDistgroupMembersCache.getKeys();
            // Debug-only pass that logs every cached group with its member addresses, reading each
            // entry an extra time.
            if(LOG.isDebugEnabled()) {
                for(Long lId : allKeys) {
                    CacheObject<IJEMHCachedLDAPDistGroupMembers> cachedEntry = gLDAPDistgroupMembersCache.get(lId);
                    if (cachedEntry == null) {
                        continue;
                    }
                    IJEMHCachedLDAPDistGroupMembers value = cachedEntry.getValue();
                    String addressValue = value.getGroupAddress();
                    LOG.debug("Group id:" + lId + " and Group address = " + addressValue);
                    Set<String> groupUserAddresses = value.getMemberAddresses();
                    LOG.debug("User addresses in the group: " + addressValue + " are " + groupUserAddresses);
                }
            }

            for (Long lId : allKeys) {
                // Each entry is fetched twice; the null check skips keys whose entry disappeared
                // after getKeys.
                if(gLDAPDistgroupMembersCache.get(lId) != null){
                    IJEMHCachedLDAPDistGroupMembers value = gLDAPDistgroupMembersCache
                            .get(lId).getValue();
                    String storedAddress = value.getGroupAddress();
                    // A null stored address would throw here; the catch below logs it and the
                    // method returns whatever was found so far, which is null.
                    boolean isEqual = storedAddress.equalsIgnoreCase(groupAddress);
                    if (value.getLdapConfigId() == ldapConfigId && isEqual) {
                        ret = value;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Cache exception loading LDAP Members: "
                    + e.getLocalizedMessage(), e);
        }
        return ret;
    }

    @Override
    public IJEMHCachedLDAPDistGroupMembers putLDAPDistGroupMembers(final int ldapConfigId,
                                                                   final String groupAddress,
                                                                   final Set<String> userKeys,
                                                                   final Set<String> memberAddresses) {
        // Wraps the new members first; the returned value is the one stored in the cache.
        final CacheObject<IJEMHCachedLDAPDistGroupMembers> updatedObj = new CacheObject<IJEMHCachedLDAPDistGroupMembers>(
                new JEMHCachedLDAPDistGroupMembers(ldapConfigId, groupAddress,
                        userKeys, memberAddresses));
        // The key is the insertion time in ms, not an id, so entries can only be found by scanning
        // their values. A later put for the same group replaces the earlier entry.
        deleteLDAPDistGroupMembers(ldapConfigId, groupAddress);
        // Two puts in the same millisecond would collide, so the key is bumped until it is free,
        // for example 1000 taken gives 1001.
        long key = System.currentTimeMillis();
        while (gLDAPDistgroupMembersCache.containsKey(key)) {
            key++;
        }
        gLDAPDistgroupMembersCache.put(key, updatedObj);
        return updatedObj.getValue();
    }

    /**
     * Exceptions are only logged; if the delete fails, the old entry stays and
     * putLDAPDistGroupMembers still adds the new one beside it.
     */
    @Override
    public void deleteLDAPDistGroupMembers(final int ldapConfigId,
                                           final String groupEmailAddress) {
        try {
            for (Iterator<Long> iterator = gLDAPDistgroupMembersCache.getKeys().iterator(); iterator.hasNext();) {
                final Long lId = iterator.next();
                final CacheObject<IJEMHCachedLDAPDistGroupMembers> cachedEntry = gLDAPDistgroupMembersCache.get(lId);
                if (cachedEntry == null) {
                    continue;
                }
                final IJEMHCachedLDAPDistGroupMembers value = cachedEntry.getValue();
                // Matches on config id and address, ignoring case, and stops after removing the
                // first match.
                if (value.getLdapConfigId() == ldapConfigId && value.getGroupAddress().equalsIgnoreCase(groupEmailAddress)){
                  gLDAPDistgroupMembersCache.remove(lId);
                  break;
                }

            }
        } catch (Exception e) {
            LOG.error("Cache exception deleting LDAPDistGroupMember entry: "
                    + e.getLocalizedMessage());
        }
    }

    /**
     * Wraps the raw macro string and stores it under ONE, replacing the previous macros;
     * replication by copy spreads it to other nodes.
     */
    @Override
    public void setUserMacros(final String userMacros) {
        final IJEMHCachedUserMacro cachedMacro = new JEMHCachedUserMacros(
                userMacros);
        final CacheObject<IJEMHCachedUserMacro> cachedObj =
                new CacheObject<IJEMHCachedUserMacro>(cachedMacro);
        gMacroCache.put(ONE, cachedObj);
    }

    /**
     * Template ids arrive as Integer but cache keys are Long, so the id is widened; a null id
     * throws inside the try, is logged and yields null.
     */
    @Override
    public JEMHCachedTemplate getTemplateSet(final Integer id) {
        JEMHCachedTemplate val = null;
        try {
            final CacheObject<JEMHCachedTemplate> cachedObj = gTemplateCache
                    .get((long) id.intValue());
            // hasValue filters out an entry that wraps no template, so the caller gets null rather
            // than an empty wrapper.
            if ((cachedObj != null) && cachedObj.hasValue()) {
                val = cachedObj.getValue();
            }
        } catch (Exception e) {
            LOG.error("Cache exception loading TemplateSet: "
                    + e.getLocalizedMessage(), e);
        }
        return val;
    }

    /**
     * The key is the entity id widened to Long, the same form getTemplateSet and deleteTemplateSet
     * use.
     */
    @Override
    public JEMHCachedTemplate putTemplateSet(final JEMHTemplateSetEntity updatedTmpl) {
        final CacheObject<JEMHCachedTemplate> updatedObj =
                CacheObject.wrap(new JEMHCachedTemplate(updatedTmpl));
        final Long currId = Long.valueOf(updatedTmpl.getID());
        gTemplateCache.put(currId, updatedObj);

        return updatedObj.getValue();
    }

    @Override
    public void deleteTemplateSet(final int id) {
        gTemplateCache.remove(Long.valueOf(id));
    }

    /**
     * Clears only the template and LDAP group caches; macros, limits, usage, audit config and
     * profiles are left untouched.
     */
    @Override
    public void flushAll() {
        deleteAllTemplateSets();
        deleteAllLdapDistGroups();
    }

    @Override
    public void flushLDAPGroupCache() {
        deleteAllLdapDistGroups();
    }

    /**
     * Has no null check, so it requires initCaches to have run.
     */
    private void deleteAllLdapDistGroups() {
        gLDAPDistgroupMembersCache.removeAll();
    }

    /**
     * The null check lets flushAll run before initCaches without failing on this step.
     */
    private void deleteAllTemplateSets() {
        if (gTemplateCache != null) {
            gTemplateCache.removeAll();
        }
    }

    @Override
    public void flushAuditConfigCache() {
        if (gAuditConfigCache != null) {
            gAuditConfigCache.removeAll();
        }
    }

    /**
     * Always returns a new bean whose fields stay at their defaults unless key 1 yields a value.
     * When key 1 yields null, the entity is read from Active Objects and cached, but this call
     * still returns the default bean.
     */
    @Override
    public FeatureEnablementBean getFeatureEnablement() {
        final FeatureEnablementBean feb = new FeatureEnablementBean();
        try {
            final Long id = 1L;
            final CacheObject<IJEMHCachedFeatureEnablement> cachedObj = gFeatureEnablementCache.get(id);
            if (cachedObj != null) {
                final IJEMHCachedFeatureEnablement val = cachedObj.getValue();
                if (val != null) {
                    feb.setIssueAdHocEnabled(val.isIssueAdHocEnabled());
                    feb.setNewUIEnabled(val.isNewUIEnabled());
                }
            } else {
                // Populates the cache for later calls only; the bean returned now is not filled
                // from it.
                putFeatureEnablement(fAos.getFeatureEnablement());
            }
        } catch (Exception e) {
            LOG.error("Cache exception loading FeatureEnablement: "
                    + e.getLocalizedMessage());
        }
        return feb;
    }

    @Override
    public void putFeatureEnablement(final JEMHFeatureEnablementEntity fee) {
        final CacheObject<IJEMHCachedFeatureEnablement> cachedObj =
                new CacheObject<IJEMHCachedFeatureEnablement>(new JEMHCachedFeatureEnablement(fee));
        gFeatureEnablementCache.put(Long.valueOf(fee.getID()), cachedObj);

    }

    /**
     * The status list is built from the live cache instance at the time of the call.
     */
    @Override
    public List<CachedTemplateStatusBean> getTemplateCacheStats() {
        return CachedTemplateStatusBean.build(gTemplateCache);
    }

    @Override
    public List<CachedMacroStatusBean> getMacroCacheStats() {
        return CachedMacroStatusBean.build(gMacroCache);
    }

    /**
     * Key 0 is the only key used; on a miss the loader supplies the entry. Null is returned if
     * there is no value or an exception is logged.
     */
    @Override
    public IJEMHCachedAuditConfig getCachedAuditConfig() {
        IJEMHCachedAuditConfig cachedAuditConfig = null;
        try {
            int singleCachedConfigId = 0;
            final CacheObject<IJEMHCachedAuditConfig> cachedObj = gAuditConfigCache.get(singleCachedConfigId);
            if (cachedObj != null) {
                cachedAuditConfig = cachedObj.getValue();
            }
        } catch (Exception e) {
            LOG.error("Cache exception loading Audit Config: "
                    + e.getLocalizedMessage());
        }
        return cachedAuditConfig;
    }

    @Override
    public IJEMHCachedAuditConfig putAuditConfig(final JEMHAuditConfigEntity confe) {
        final CacheObject<IJEMHCachedAuditConfig> cachedObj =
                new CacheObject<IJEMHCachedAuditConfig>(new JEMHCachedAuditConfig(confe));
        // Clearing before the put keeps the cache to its single entry, matching maxEntries of 1.
        gAuditConfigCache.removeAll();
        gAuditConfigCache.put(0, cachedObj);
        return cachedObj.getValue();
    }

    /**
     * Keyed by project id; returns null when there is no entry or when the lookup throws.
     */
    @Override
    public IJEMHCachedNotifHistEnablement getNotifHistEnabled(
            final Long projectId) {
        IJEMHCachedNotifHistEnablement val = null;
        try {
            final CacheObject<IJEMHCachedNotifHistEnablement> cachedObj = gNotifHistEnabledCache.get(projectId);
            if (cachedObj != null) {
                val = cachedObj.getValue();
            }
        } catch (Exception e) {
            LOG.error("Cache exception loading FeatureConf: "
                    + e.getLocalizedMessage());
        }
        return val;
    }

    /**
     * Stores the wrapped value under the project id of the argument and returns the wrapped value.
     */
    @Override
    public IJEMHCachedNotifHistEnablement putNotifHistEnabled(
            final JEMHCachedNotifHistEnablement nhe) {
        CacheObject<IJEMHCachedNotifHistEnablement> cachedObj =
                new CacheObject<IJEMHCachedNotifHistEnablement>(new JEMHCachedNotifHistEnablement(nhe));
        gNotifHistEnabledCache.put(nhe.getProjectId(), cachedObj);
        return cachedObj.getValue();
    }

    /**
     * Removes by the project id of the given bean, so the next read for that project goes through
     * the loader.
     */
    @Override
    public void deleteNotifHist(final IJEMHCachedNotifHistEnablement bean) {
        gNotifHistEnabledCache.remove(bean.getProjectId());
    }

    /**
     * Single summary under ONE; after deleteHourlyUsageSummary, the next get asks the loader to
     * rebuild it.
     */
    @Override
    public HourlyUsageSummaryBean getHourlyUsageSummary() {
        HourlyUsageSummaryBean hourlyUsageSummary = null;
        try {
            CacheObject<HourlyUsageSummaryBean> cachedObj = gHourlyUsageCache.get(ONE);
            if (cachedObj != null) {
                hourlyUsageSummary = cachedObj.getValue();
            }
        } catch (Exception e) {
            LOG.error("Cache exception loading Daily Usage Summary: "
                    + e.getLocalizedMessage());
        }
        return hourlyUsageSummary;
    }

    /**
     * The null check lets this run before initCaches without failing.
     */
    @Override
    public void deleteHourlyUsageSummary() {
        if (gHourlyUsageCache != null) {
            gHourlyUsageCache.removeAll();
        }
    }

    /**
     * Same pattern as the hourly summary: key ONE, null on a missing entry or an exception.
     */
    @Override
    public DailyUsageSummaryBean getDailyUsageSummary() {
        DailyUsageSummaryBean dailyUsageSummary = null;
        try {
            CacheObject<DailyUsageSummaryBean> cachedObj = gDailyUsageCache.get(ONE);
            if (cachedObj != null) {
                dailyUsageSummary = cachedObj.getValue();
            }
        } catch (Exception e) {
            LOG.error("Cache exception loading Daily Usage Summary: "
                    + e.getLocalizedMessage());
        }
        return dailyUsageSummary;
    }

    @Override
    public void deleteDailyUsageSummary() {
        if (gDailyUsageCache != null) {
            gDailyUsageCache.removeAll();
        }
    }

    /**
     * Same pattern as the hourly summary: key ONE, null on a missing entry or an exception.
     */
    @Override
    public MonthlyUsageSummaryBean getMonthlyUsageSummary() {
        MonthlyUsageSummaryBean monthlyUsageSummary = null;
        try {
            CacheObject<MonthlyUsageSummaryBean> cachedObj = gMonthlyUsageCache.get(ONE);
            if (cachedObj != null) {
                monthlyUsageSummary = cachedObj.getValue();
            }
        } catch (Exception e) {
            LOG.error("Cache exception loading Monthly Usage Summary: "
                    + e.getLocalizedMessage());
        }
        return monthlyUsageSummary;
    }

    @Override
    public void deleteMonthlyUsageSummary() {
        if (gMonthlyUsageCache != null) {
            gMonthlyUsageCache.removeAll();
        }
    }

    /**
     * Values have the form "max" or "max,hours"; this returns the part before the comma. Both
     * "200,6" and "200" give 200. An absent entry, or text that does not parse, gives -1.
     */
    @Override
    public int getCachedLimit(String limitKey) {
        int limit = -1;
        try {
            CacheObject<String> cachedLimit = gLimitCache.get(limitKey);
            if (cachedLimit != null) {
                String fullValue = cachedLimit.getValue();
                // A wrapped null falls back to the default properties loaded by initCaches.
                if (fullValue == null) {
                    fullValue = fCachedDefaultLimits.getProperty(limitKey);
                }
                if (fullValue != null) {
                    // Only the first comma matters for the result; values[0] is the maximum.
                    String[] values = fullValue.split(",");
                    if (values.length > 1) {
                        limit = Integer.parseInt(values[0]);
                    } else {
                        limit = Integer.parseInt(fullValue);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Cache exception loading Limits value: "
                    + ex.getLocalizedMessage());
        }
        return limit;
    }

    /**
     * Returns the part after the first comma, or -1 when there is no comma: "200,6" gives 6, while
     * "200" gives -1. Any fields past the second are ignored.
     */
    @Override
    public int getCachedLimitExpire(String limitKey) {
        int expiry = -1;
        try {
            CacheObject<String> cachedLimit = gLimitCache.get(limitKey);
            if (cachedLimit != null) {
                String fullValue = cachedLimit.getValue();
                if (fullValue == null) {
                    fullValue = fCachedDefaultLimits.getProperty(limitKey);
                }
                if (fullValue != null) {
                    String[] values = fullValue.split(",");
                    if (values.length > 1) {
                        expiry = Integer.parseInt(values[1]);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Cache exception loading Limits expiry: "
                    + ex.getLocalizedMessage());
        }
        return expiry;
    }

    /**
     * Reads the millisecond timestamp stored under "limit_changed_timestamp"; an absent or empty
     * value gives 0, and unparseable text is logged and also gives 0.
     */
    @Override
    public long getLimitLastTimeUpdate() {
        long result = 0;
        try {
            CacheObject<String> cachedLimit = gLimitCache.get("limit_changed_timestamp");
            if (cachedLimit != null) {
                String value = cachedLimit.getValue();
                if(StringUtils.isNotEmpty(value)){
                    result = Long.parseLong(value);
                }
            }
        } catch (Exception ex) {
            LOG.error("Cache exception loading Limits value: "
                    + ex.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Unlike the other limit reads, a null entry falls back to Active Objects, and any value found
     * there is cached through refreshCachedLimit so later calls hit the cache. Empty values leave
     * the result at 0.
     */
    @Override
    public long getNodeStartTimestamp(String clusterNode) {
        long result = 0;
        try {
            CacheObject<String> cachedLimit = gLimitCache.get(clusterNode);
            if (cachedLimit != null) {
                String value = cachedLimit.getValue();
                if(StringUtils.isNotEmpty(value)){
                    result = Long.parseLong(value);
                }
            } else {
                JEMHLimitEntity entity = fAos.getLimitByKey(clusterNode);
                if(entity !=null) {
                    String value = entity.getLimit();
                    if (StringUtils.isNotEmpty(value)) {
                        result = Long.parseLong(value);
                        refreshCachedLimit(clusterNode, value);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Cache exception loading Limits value: "
                    + ex.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Not wrapped in a try block, so a cache or loader exception reaches the caller. Returns null
     * when no entry exists.
     */
    @Override
    public IJEMHCachedProfileUpdateInfo getProfileUpdatedInfo(int profileId) {
        IJEMHCachedProfileUpdateInfo ret = null;
        final CacheObject<IJEMHCachedProfileUpdateInfo> info = gProfileUpdatedInfoCache.get(profileId);
        if (info != null) {
            ret = info.getValue();
            LOG.debug("getProfileUpdatedInfo() Profile #" + profileId + " found lastUpdate=" + new java.sql.Timestamp(ret.getLastUpdatedTime()));
        } else {
            LOG.debug("getProfileUpdatedInfo() Profile #" + profileId + " could not be loaded from cache");
        }
        return ret;
    }

    /**
     * Serves a node-local ProfileBean, rebuilding it from Active Objects when it is absent or when
     * its updated time differs from the replicated last-updated time. Ids of zero or less throw
     * IllegalStateException, and an id unknown to Active Objects returns null.
     */
    @Override
    public ProfileBean getProfile(int id) {
        ProfileBean localCachedProfileBean = null;
        Integer profileId = Integer.valueOf(id);
        if (profileId > 0) {
            localCachedProfileBean = gProfileCache.get(profileId);
            boolean needsReloading = false;

            if (localCachedProfileBean != null) {
                Timestamp localCachedProfileUpdated = localCachedProfileBean.getUpdated();
                // A profile without an updated time compares as 0, so it counts as current only if
                // the replicated time is also 0.
                long localCachedProfileCreateOrUpdateTime = (localCachedProfileUpdated != null ? localCachedProfileUpdated.getTime() : 0L);

                /*
                 * If we have a locally cached version, check whether it is still current; if the version changed,
                 * we need to reload from AO and re-build the localCachedProfileBean
                 */
                final IJEMHCachedProfileUpdateInfo clusterCachedLastUpdatedInfo = getProfileUpdatedInfo(profileId);
                // Any difference triggers a reload, whether the replicated time is older or newer
                // than the local one.
                if (clusterCachedLastUpdatedInfo.getLastUpdatedTime() != localCachedProfileCreateOrUpdateTime) {
                    needsReloading = true;
                }

                String localUpdatedTime = (localCachedProfileUpdated != null ? localCachedProfileUpdated.toString() : null);
                LOG.debug((needsReloading ? "ProfileDataCache update needed for profile#" + profileId + ". "
                        : "ProfileDataCache no update needed for local Profile #" + profileId + ". ") + "[localProfileTime=" + localCachedProfileCreateOrUpdateTime
                        + " == " + localUpdatedTime + ", clusterProfileTime=" + clusterCachedLastUpdatedInfo.getLastUpdatedTime() + " == " + new java.sql.Timestamp(clusterCachedLastUpdatedInfo.getLastUpdatedTime()).toString()
                        + "]");

            }

            // If No Profile or Profile update is needed..
            if ((localCachedProfileBean == null) || needsReloading) {
                // Start time is taken only to report the reload duration in the debug log.
                final long start = System.currentTimeMillis();
                // A fresh exporter is built for each reload to turn the entity into a runtime
                // ProfileBean.
                ProfileExporter pe = new ProfileExporter(fAos, fJiraStaticAccessor, fPluginLicenseManager, fJiraDataAccessor, fJemhDataService, fVelocityManager, JemhStaticAccessorImpl
                        .getInstance().getAdviceManager());
                JEMHProfileEntity profileEntity = fAos.getProfileById(profileId);
                if (profileEntity != null) {
                    localCachedProfileBean = pe.buildProfileBeanForRuntimeUse(profileEntity);
                    // The int id is boxed to the same Integer key used by the lookup above, so the
                    // next call finds this bean.
                    gProfileCache.put(id, localCachedProfileBean);
                    final long loadTime = (System.currentTimeMillis() - start);
                    LOG.debug("ProfileDataCache MISS, reloaded Profile #" + profileId + " in " + loadTime + " mS [profileUpdateTime=" + (localCachedProfileBean.getUpdated() != null ? localCachedProfileBean.getUpdated().getTime() : null)
                            + " == " + localCachedProfileBean.getUpdated() + ", [cacheSize=" + gProfileCache.keySet().size() + ", cachedProfiles: " + gProfileCache.keySet() + "]");
                } else {
                    LOG.debug("Profile id=" + id + " cannot be found");
                }
            } else {
                LOG.debug("ProfileDataCache HIT for Profile #" + profileId + ", profileUpdateTime=" + localCachedProfileBean.getUpdated().getTime() + " == "
                        + localCachedProfileBean.getUpdated().toString() + ", [cacheSize=" + gProfileCache.keySet().size() + ", cachedProfiles: " + gProfileCache.keySet() + "]");
            }
        } else {
            throw new IllegalStateException("Profile ID invalid: " + id);
        }
        return localCachedProfileBean;
    }

    /**
     * Clears only this node's map; the replicated update-info cache is left as it is.
     */
    @Override
    public void deleteAllProfiles() {
        LOG.debug("DeleteAllProfiles");
        gProfileCache.clear();
    }

    /**
     * PassiveExpiringMap removes expired entries before counting, so profiles past their one-day
     * lifetime are not included.
     */
    @Override
    public int getProfileCount() {
        return gProfileCache.size();
    }

    /**
     * Removes both the local copy and the replicated update info; ids of zero or less are ignored.
     */
    @Override
    public void deleteProfileFromCache(int profileId) {
        if (profileId > 0) {
            LOG.debug("deleteProfile() #" + profileId);
            gProfileCache.remove(Integer.valueOf(profileId));
            gProfileUpdatedInfoCache.remove(profileId);
        }
    }

    /**
     * Reload the profile from AO, re-cache it and update its cached last updated time
     *
     * @param profileId
     */
    @Override
    public void refreshCachedProfile(final int profileId) {
        // Ids of zero or less are ignored silently here, whereas getProfile throws for them.
        if (profileId > 0) {
            ProfileExporter pe = new ProfileExporter(fAos, fJiraStaticAccessor, fPluginLicenseManager, fJiraDataAccessor, fJemhDataService, fVelocityManager, JemhStaticAccessorImpl
                    .getInstance().getAdviceManager());
            LOG.debug("refreshProfile() #" + profileId);
            // force reload from AO and re-caching
            JEMHProfileEntity profileEntity = fAos.getProfileById(profileId);
            ProfileBean pb = pe.buildProfileBeanForRuntimeUse(profileEntity);
            gProfileCache.put(profileId, pb);
            Timestamp updatedTime = pb.getUpdated();
            // Falls back to the current time when the bean has no updated time, so the replicated
            // time still changes and other nodes see a difference.
            long updatedTimeMillis = System.currentTimeMillis();
            if (updatedTime != null) {
                updatedTimeMillis = updatedTime.getTime();
            }

            // Update the value of the last updated info
            final CacheObject<IJEMHCachedProfileUpdateInfo> profile= gProfileUpdatedInfoCache.get(profileId);
            // Only an existing entry is updated; if none is cached, the loader supplies one on the
            // next read. Putting the same object back is what sends the new time to other nodes,
            // since values replicate by copy.
            if (profile != null) {
                IJEMHCachedProfileUpdateInfo profileValue = profile.getValue();
                if (profileValue != null) {
                    profileValue.setLastUpdatedTime(updatedTimeMillis);
                    gProfileUpdatedInfoCache.put(profileId, profile);
                }
            }
        }
    }

    /**
     * Overwrites a single key, and the change replicates to other nodes; getNodeStartTimestamp
     * uses it to cache node start times read from Active Objects.
     */
    @Override
    public void refreshCachedLimit(final String key, final String value) {
        gLimitCache.put(key, new CacheObject<String>(value));
    }

    @Override
    public Properties getCachedDefaultLimits() {
        return fCachedDefaultLimits;
    }

    /**
     * True when the node started after the last limit change. A start of 5000 against a change of
     * 4000 gives true. With no change recorded, the last change reads as 0, so any positive start
     * gives true.
     */
    @Override
    public boolean isLimitLastUpdate(String clusterNodeId) {
        return getNodeStartTimestamp(clusterNodeId) > getLimitLastTimeUpdate();
    }

    /**
     * After this, each key is reloaded through the limit loader the next time it is read.
     */
    @Override
    public void deleteAllLimits() {
        LOG.debug("DeleteAllLimits");
        gLimitCache.removeAll();
    }

}
