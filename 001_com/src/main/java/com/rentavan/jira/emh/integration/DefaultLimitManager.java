package com.rentavan.jira.emh.integration;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.LimitBean;
import com.rentavan.jira.emh.api.export.beans.LimitsSetBean;
import com.rentavan.jira.emh.api.integration.ITLimitManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLimitEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Limits are stored as entities keyed "<section>.<key>". Their value is either "value" or
 * "value,expiry"; the expiry is read back only for the cache section.
 */
@ExportAsService
@Component
public class DefaultLimitManager implements ITLimitManager {

    private static final Logger LOG = Logger.getLogger(DefaultLimitManager.class);
    private final IJEMHActiveObjectService fAos;
    private final ProfileExporter fExporter;
    private final IJEMHCacheManager fJemhCacheManager;

    @Autowired
    public DefaultLimitManager(IJEMHActiveObjectService aos, JiraStaticAccessor jsa, @ComponentImport JiraAuthenticationContext jac, JiraDataAccessor jda, JEMHDataService data, @ComponentImport PluginLicenseManager plm, IJEMHVelocityManager velocityManager, IJEMHAdviceManager adviceManager, IJEMHCacheManager jemhCacheManager) {
        this.fAos = aos;
        this.fJemhCacheManager = jemhCacheManager;
        // This exporter is used only to parse limits XML in installLimits.
        this.fExporter = new ProfileExporter(aos, jsa, plm, jda, data, velocityManager, adviceManager);
    }

    /**
     * Builds a LimitsSetBean from exported limits XML.
     *
     * @param is Input stream containing exported XML.
     * @return Returns the LimitsSetBean, or null if no stream is given.
     * @throws RemoteException The usual RPC exceptions are relevant due to API
     * usage.
     */
    public LimitsSetBean installLimits(InputStream is) throws RemoteException {
        // Returns null for a null stream. Nothing is persisted here; the caller gets the parsed
        // set. The stream is not closed and stays owned by the caller.
        LimitsSetBean limitsSetBean = null;
        Exception ex = null;

        if (is != null) {
            try {
                String xml = IOUtils.toString(is, StandardCharsets.UTF_8);
                if (xml != null) {
                    limitsSetBean = this.fExporter.buildLimitBeanList(xml);
                }
            } catch (IOException ioe) {
                // A read failure surfaces as an unchecked RuntimeException, not as the declared
                // RemoteException.
                throw new RuntimeException(ioe);
            }
        }
        return limitsSetBean;
    }

    /**
     * Delete all limits from the cache service and then all stored limit
     * entities.
     */
    public void deleteAllLimits() {
        final List<JEMHLimitEntity> jemhLimitEntities = fAos.getAllLimits();
        // The cache is cleared before the entities are deleted. If a delete fails partway, the
        // cache is empty while some entities remain.
        this.fJemhCacheManager.deleteAllLimits();

        for (JEMHLimitEntity limitEntity : jemhLimitEntities) {
            if (limitEntity != null) {
                fAos.delete(limitEntity);
            }
        }
    }

    /**
     * Builds a list of limits from the stored limit entities. Cache section
     * limits also carry their expiry.
     *
     * @return list of Limits as a list of LimitBean
     */
    public List<LimitBean> getAllLimits() {
        List<LimitBean> result = new ArrayList<>();

        List<JEMHLimitEntity> allLimits = fAos.getAllLimits();
        for (JEMHLimitEntity entity : allLimits) {
            LimitBean bean = new LimitBean();
            String value = entity.getLimit();
            String[] values;
            String key = entity.getLimitKey();
            IJEMHDataTypes.SectionLimit sectionLimit = null;

            if (StringUtils.isNotEmpty(value)) {
                // For example, "cache.x" with "50,3600" gives value 50 and expiry 3600. Any other
                // section with the same value gives 50 and drops the expiry. A non-numeric part
                // throws NumberFormatException and aborts the whole list. Entries with an empty
                // value are skipped.
                values = value.split(",");

                if (StringUtils.isNotEmpty(key)) {
                    sectionLimit = getSectionLimitFromKey(key);
                }

                if (sectionLimit == IJEMHDataTypes.SectionLimit.cache && values.length > 1) {
                    bean.setExpiry(Integer.parseInt(values[1]));
                }
                // The bean key is the stored key, including its section prefix.
                bean.setKey(entity.getLimitKey());
                bean.setValue(Integer.parseInt(values[0]));

                result.add(bean);
            }
        }

        return result;
    }

    /**
     * Stores every limit of the given set under its section qualified key.
     *
     * @param limitSet Complete set of limit objects to be updated.
     */
    public void updateAllLimits(LimitsSetBean limitSet) {
        // A null set or a null list throws NullPointerException.
        List<LimitBean> beans = limitSet.getLimits();
        String limit;

        for (LimitBean bean : beans) {
            String key = bean.getKey();
            int value = bean.getValue();
            int expiry = bean.getExpiry();
            limit = "";
            // The expiry is kept only when the key is non-empty and both numbers are positive.
            // Value 20 with expiry 60 is stored as "20,60". Value 0 with expiry 60 is stored as
            // "0", and value -1 as "-1".
            if (StringUtils.isNotEmpty(key) && value > 0 && expiry > 0) {
                limit = String.join(",", String.valueOf(value), String.valueOf(expiry));
            } else {
                limit = String.valueOf(value);
            }
            // Section cache with key "x" becomes "cache.x". A null key becomes "cache.null",
            // because String.join writes null as "null". A null section throws
            // NullPointerException.
            key = String.join(".", bean.getSection().name(), key);
            fAos.updateLimit(key, limit);
        }
    }

    /**
     * Get the cached limit by key. Simply calls
     * fJemhCacheManager.getCachedLimit(key);
     *
     * @param key
     * @return int value representing the limit.
     */
    public int getCachedLimit(String key) {
        return fJemhCacheManager.getCachedLimit(key);
    }

    /**
     * Get the cache expiry configured for a particular limit.
     *
     * @param key
     * @return the cached expiry value.
     */
    public int getCachedExpiry(String key) {
        return fJemhCacheManager.getCachedLimitExpire(key);
    }

    /**
     * Finds the section whose name the key starts with.
     *
     * @param key
     * @return the matching section, or null if none matches.
     */
    public IJEMHDataTypes.SectionLimit getSectionLimitFromKey(String key) {
        IJEMHDataTypes.SectionLimit sectionLimit = null;

        if (StringUtils.isNotEmpty(key)) {
            final IJEMHDataTypes.SectionLimit[] sections = IJEMHDataTypes.SectionLimit.values();

            for (IJEMHDataTypes.SectionLimit section : sections) {
                // The first section in declaration order whose name prefixes the key wins.
                // Matching is case sensitive and needs no "." after the name, so a section whose
                // name prefixes another's can shadow it.
                if (key.startsWith(section.name())) {
                    sectionLimit = section;
                    break;
                }
            }
        }

        return sectionLimit;
    }
}
