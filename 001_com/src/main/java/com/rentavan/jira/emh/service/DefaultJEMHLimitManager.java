/*
 * Reads, updates, exports and imports numeric limits held by a cache manager, where each limit key
 * has the form "<section>.<name>" and its section is the enum constant whose name starts the key.
 * The default limit Properties from the cache manager define which keys exist. Current values come
 * from getCachedLimit and, for the cache section only, an expiry from getCachedLimitExpire; the
 * two travel as a "value,expiry" string until setLimitValue or the inline parsing in
 * getAllLimits() splits them into a LimitBean. Writes go through the active-object service and
 * happen only for values that differ from the cached ones. The class also reports cluster nodes
 * and flags live nodes whose limits are not marked as last updated.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.cluster.NodeStatus;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.LimitBean;
import com.rentavan.jira.emh.api.export.beans.LimitSectionBean;
import com.rentavan.jira.emh.api.export.beans.LimitsSetBean;
import com.rentavan.jira.emh.engine.support.JAXBContextLoader;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.ui.model.NodeBean;
import com.rentavan.jira.emh.rest.ui.model.NodeBeanResult;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.bean.UILimitImportSummaryBean;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Every method fetches the cache manager from fAos on each call instead of keeping a reference in
 * a field.
 */
@Component public class DefaultJEMHLimitManager implements IJEMHLimitManager {
    private static final Logger LOG = Logger.getLogger(DefaultJEMHLimitManager.class);
    /**
     * Classpath resource path read by loadDefaultLimitProperties, resolved through
     * JEMHDataService's class loader.
     */
    public static final String JEMH_LIMIT_DEFAULTS_FILENAME = "com/rentavan/jira/jemh/jemh_limit_defaults.properties";
    private final IJEMHActiveObjectService fAos;
    private final JiraStaticAccessor fJiraStaticAccessor;
    private final ProfileExporter fExporter;

    @Autowired
    public DefaultJEMHLimitManager(JiraStaticAccessor jsa, JiraDataAccessor jda, JEMHDataService data,
        @ComponentImport PluginLicenseManager plm, IJEMHVelocityManager velocityManager,
        IJEMHActiveObjectService activeObjectService) {
        this.fAos = activeObjectService;
        this.fJiraStaticAccessor = jsa;
        // Within this class the exporter is used only by importLimitsXml, to parse the imported
        // XML into a LimitsSetBean.
        this.fExporter = new ProfileExporter(activeObjectService, jsa, plm, jda, data, velocityManager, null);
    }


    /**
     * Groups limits by section. With a null section it lists every default key with its current
     * cached value. With defaults, or with any other section, it uses the raw values stored in the
     * default Properties; for a section other than defaults only that section's keys are kept.
     * Keys that match no section are dropped.
     */
    @Override public List<LimitSectionBean> getAllLimits(IJEMHDataTypes.SectionLimit section) {
        IJEMHCacheManager cacheManager = fAos.getCacheManager();
        Map<IJEMHDataTypes.SectionLimit, List<LimitBean>> limitMap = new HashMap<>();
        Properties properties = cacheManager.getCachedDefaultLimits();
        if (section == null) {
            if (properties != null && !properties.isEmpty()) {
                List<Object> keys = Collections.list(properties.keys());
                for (Object key : keys) {
                    String keyString = (String) key;
                    // The cached int is turned into a string so that setLimitValue can parse the
                    // plain form and the "value,expiry" form the same way.
                    String limit = "" + cacheManager.getCachedLimit(keyString);
                    IJEMHDataTypes.SectionLimit sectionLimit =
                        StringUtils.isNotEmpty(keyString) ? getSectionLimitFromKey(keyString) : null;
                    if (sectionLimit != null) {
                        if (sectionLimit == IJEMHDataTypes.SectionLimit.cache) {
                            String expiry = "" + cacheManager.getCachedLimitExpire(keyString);
                            // Worked case: a cached limit of 10 with expiry 60 gives "10,60",
                            // which setLimitValue splits into value 10 and expiry 60.
                            setLimitValue(limitMap, sectionLimit, keyString, String.join(",", limit, expiry));
                        } else {
                            setLimitValue(limitMap, sectionLimit, keyString, limit);
                        }
                    }
                }
            }
        } else if (IJEMHDataTypes.SectionLimit.defaults == section) {
            // These branches read the stored default text, not the cached limit, so a cache entry
            // written there as "10" alone leaves the expiry unset.
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String keyString = String.valueOf(entry.getKey());
                String limit = String.valueOf(entry.getValue());
                IJEMHDataTypes.SectionLimit sectionLimit =
                    StringUtils.isNotEmpty(keyString) ? getSectionLimitFromKey(String.valueOf(entry.getKey())) : null;
                if (sectionLimit != null) {
                    setLimitValue(limitMap, sectionLimit, keyString, limit);
                }
            }
        } else {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String keyString = String.valueOf(entry.getKey());
                String limit = String.valueOf(entry.getValue());
                IJEMHDataTypes.SectionLimit sectionLimit =
                    StringUtils.isNotEmpty(keyString) ? getSectionLimitFromKey(String.valueOf(entry.getKey())) : null;
                // A key with no matching section yields null, which never equals the non-null
                // section here, so that key is skipped.
                if (sectionLimit == section) {
                    setLimitValue(limitMap, sectionLimit, keyString, limit);
                }
            }
        }
        // Sections appear in HashMap iteration order, not in enum declaration order.
        return convertLimits(limitMap);
    }

    /**
     * Builds a flat, ungrouped list of every default key with its current cached value, using the
     * same lookups as the null-section case above. A non-numeric value makes Integer.parseInt
     * throw NumberFormatException.
     */
    @Override public List<LimitBean> getAllLimits() {
        List<LimitBean> result = new ArrayList<>();
        IJEMHCacheManager cacheManager = fAos.getCacheManager();
        Properties properties = cacheManager.getCachedDefaultLimits();
        List<Object> keys = Collections.list(properties.keys());
        for (Object key : keys) {
            String keyString = (String) key;
            String limit = "" + cacheManager.getCachedLimit(keyString);
            IJEMHDataTypes.SectionLimit sectionLimit =
                StringUtils.isNotEmpty(keyString) ? getSectionLimitFromKey(keyString) : null;
            if (sectionLimit != null) {
                if (sectionLimit == IJEMHDataTypes.SectionLimit.cache) {
                    String expiry = "" + cacheManager.getCachedLimitExpire(keyString);
                    limit = String.join(",", limit, expiry);
                }
                // Skips the section name and the dot after it. For section cache and key
                // "cache.x", index is 6 and the bean key becomes "x". A key no longer than this
                // prefix produces no bean.
                int index = sectionLimit.name().length() + 1;
                if (keyString.length() > index) {
                    LimitBean bean = new LimitBean();
                    keyString = keyString.substring(index);
                    if (IJEMHDataTypes.SectionLimit.cache == sectionLimit) {
                        String[] values = limit.split(",");
                        // A value without a comma leaves the bean's expiry at whatever LimitBean
                        // holds by default.
                        if (values.length > 1) {
                            String value = values[0].trim();
                            String expire = values[1].trim();
                            bean.setValue(Integer.parseInt(value));
                            bean.setExpiry(Integer.parseInt(expire));
                        } else {
                            bean.setValue(Integer.parseInt(limit));
                        }
                    } else {
                        bean.setValue(Integer.parseInt(limit));
                    }
                    bean.setKey(keyString);
                    bean.setSection(sectionLimit);
                    result.add(bean);
                }
            }
        }
        return result;
    }

    /**
     * Shared parser for getAllLimits(section). It strips the section prefix, parses the value
     * (and, for the cache section, the expiry) and appends the bean to that section's list.
     */
    private void setLimitValue(Map<IJEMHDataTypes.SectionLimit, List<LimitBean>> limitMap,
        IJEMHDataTypes.SectionLimit sectionLimit, String key, String limit) {
        int index = sectionLimit.name().length() + 1;
        if (key.length() > index) {
            LimitBean bean = new LimitBean();
            String keyString = key.substring(index);
            if (IJEMHDataTypes.SectionLimit.cache == sectionLimit) {
                String[] values = limit.split(",");
                if (values.length > 1) {
                    String value = values[0].trim();
                    String expire = values[1].trim();
                    bean.setValue(Integer.parseInt(value));
                    bean.setExpiry(Integer.parseInt(expire));
                } else {
                    bean.setValue(Integer.parseInt(limit));
                }
            } else {
                bean.setValue(Integer.parseInt(limit));
            }
            // The put below is needed because a list created by getOrDefault is not stored in the
            // map by getOrDefault itself.
            List<LimitBean> limitBeans = limitMap.getOrDefault(sectionLimit, new ArrayList<>());
            bean.setKey(keyString);
            bean.setSection(sectionLimit);
            limitBeans.add(bean);
            limitMap.put(sectionLimit, limitBeans);
        }
    }

    /**
     * Applies edited limits, writing only entries whose value differs from the cache; for the
     * cache section a differing expiry also counts. A bean in the defaults section instead passes
     * the cached default Properties to fAos.updateLimits, once for each such bean. Beans with a
     * null section are ignored.
     */
    @Override public void updateLimits(List<LimitBean> data) {
        IJEMHCacheManager cacheManager = fAos.getCacheManager();
        Iterator<LimitBean> iterator = data.iterator();
        while (iterator.hasNext()) {
            LimitBean bean = iterator.next();
            IJEMHDataTypes.SectionLimit sectionLimit = bean.getSection();
            if (IJEMHDataTypes.SectionLimit.defaults == sectionLimit) {
                Properties defaultLimits = cacheManager.getCachedDefaultLimits();
                fAos.updateLimits(defaultLimits);
            } else {
                boolean forUpdate = false;
                String limitForUpdate = "";
                if (sectionLimit != null) {
                    String section = sectionLimit.name();
                    String key = bean.getKey();
                    // Rebuilds the full key by putting back the section prefix that getAllLimits
                    // stripped.
                    String fullKey = String.join(".", section, key);
                    String entityLimit = "" + cacheManager.getCachedLimit(fullKey);
                    int updatedLimit = bean.getValue();
                    int updatedExpire = bean.getExpiry();
                    String value = "";
                    String expire = "";
                    if (IJEMHDataTypes.SectionLimit.cache == sectionLimit) {
                        value = entityLimit;
                        expire = "" + cacheManager.getCachedLimitExpire(fullKey);
                        if (Integer.parseInt(value) != updatedLimit) {
                            forUpdate = true;
                            value = String.valueOf(updatedLimit);
                        }
                        if (Integer.parseInt(expire) != updatedExpire) {
                            forUpdate = true;
                            expire = String.valueOf(updatedExpire);
                        }
                        // Parts that did not change keep their cached value. Cached 10,60 and a
                        // bean holding 10,120 give "10,120".
                        limitForUpdate = value.concat(",").concat(expire);
                    } else {
                        // For sections other than cache, limitForUpdate is set only when the value
                        // changed, so an unchanged entry is never written.
                        if (Integer.parseInt(entityLimit) != updatedLimit) {
                            forUpdate = true;
                            limitForUpdate = String.valueOf(updatedLimit);
                        }
                    }
                    if (forUpdate) {
                        fAos.updateLimit(fullKey, limitForUpdate);
                    }
                }
            }
        }
    }

    /**
     * Returns the first constant, in enum declaration order, whose name the key starts with. The
     * match does not need a dot after the name. An empty key, or one that matches nothing, gives
     * null.
     */
    @Override public IJEMHDataTypes.SectionLimit getSectionLimitFromKey(String key) {
        IJEMHDataTypes.SectionLimit sectionLimit = null;
        if (StringUtils.isNotEmpty(key)) {
            IJEMHDataTypes.SectionLimit[] sections = IJEMHDataTypes.SectionLimit.values();
            for (IJEMHDataTypes.SectionLimit section : sections) {
                if (key.startsWith(section.name())) {
                    sectionLimit = section;
                    break;
                }
            }
        }
        return sectionLimit;
    }

    /**
     * Writes getAllLimits() as formatted XML to jemh-limits.xml, a path relative to the process
     * working directory. Any failure is logged and null is returned.
     */
    @Override public File exportAllLimits() {
        File xmlLimits = null;
        List<LimitBean> allLimits = getAllLimits();
        LimitsSetBean limitsSetBean = new LimitsSetBean();
        limitsSetBean.setLimits(allLimits);
        try {
            xmlLimits = new File("jemh-limits.xml");
            JAXBContext context = JAXBContextLoader.getContext(LimitsSetBean.class);
            Marshaller jaxbMarshaller = context.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(limitsSetBean, xmlLimits);

        } catch (Exception ex) { LOG.error("Failed to export Limits", ex); xmlLimits = null; }
        return xmlLimits;
    }

    /**
     * Applies limits from an XML stream and returns the number of beans read and the number of
     * entries changed. It returns null when the stream is empty or the parsed set holds no limits.
     */
    @Override public UILimitImportSummaryBean importLimitsXml(InputStream importFile, String fileName)
        throws IOException {
        int changes = 0;
        IJEMHCacheManager cacheManager = fAos.getCacheManager();
        UILimitImportSummaryBean limitImportBean = null;
        byte[] bytes = IOUtils.toByteArray(importFile);
        if (bytes.length > 0) {
            // The bytes are decoded with the platform default charset.
            String xmlLimits = new String(bytes);
            LimitsSetBean limitsSetBean = fExporter.buildLimitBeanList(xmlLimits);
            if (limitsSetBean != null && CollectionUtils.isNotEmpty(limitsSetBean.getLimits())) {
                for (LimitBean limitBean : limitsSetBean.getLimits()) {
                    int value = limitBean.getValue();
                    int expiry = limitBean.getExpiry();
                    IJEMHDataTypes.SectionLimit section = limitBean.getSection();
                    String key = String.join(".", section.name(), limitBean.getKey());
                    boolean contains = containsKey(key);
                    if (!contains) {
                        // An unknown key stops the import with this exception. Updates already
                        // written for earlier beans in the loop stay in place.
                        throw new NoSuchElementException(String.format("Limit with key: %s not exist", limitBean.getKey()));
                    }
                    int cachedLimit = cacheManager.getCachedLimit(key);
                    int cachedExpiry = cacheManager.getCachedLimitExpire(key);
                    // A negative value in the file means keep the cached value; a negative expiry
                    // is handled the same way below.
                    if (value < 0) {
                        value = cachedLimit;
                    }
                    if (section == IJEMHDataTypes.SectionLimit.cache) {
                        if (expiry < 0) {
                            expiry = cachedExpiry;
                        }
                        String cachedFullLimit = String.join(",", String.valueOf(cachedLimit), String.valueOf(cachedExpiry));
                        String beanFullLimit = String.join(",", String.valueOf(value), String.valueOf(expiry));
                        // Comparing the joined strings catches a change in either the value or the
                        // expiry.
                        if (!cachedFullLimit.equals(beanFullLimit)) {
                            changes++;
                            fAos.updateLimit(key, beanFullLimit);
                        }
                    } else {
                        if (cachedLimit != value) {
                            // Joining a single element gives just that value, so a plain number is
                            // stored.
                            String fullValue = String.join(",", String.valueOf(value));
                            changes++;
                            fAos.updateLimit(key, fullValue);
                        }
                    }
                }
                // The first count covers every bean in the file, including those that were left
                // unchanged.
                limitImportBean = new UILimitImportSummaryBean(limitsSetBean.getLimits().size(), changes);
            }
        }
        return limitImportBean;
    }


    /**
     * Loads the bundled defaults. An IOException is logged, and the Properties is returned empty
     * or partly filled.
     */
    @Override public Properties loadDefaultLimitProperties() {
        Properties properties = new Properties();
        ClassLoader cl = JEMHDataService.class.getClassLoader();
        try (InputStream input = cl.getResourceAsStream(JEMH_LIMIT_DEFAULTS_FILENAME)) {
            properties.load(input);
        } catch (IOException ex) {
            LOG.error("Unable to load default limit properties: " + ex.getLocalizedMessage(), ex);
        }
        return properties;
    }

    @Override
    public List<LimitSectionBean> convertLimits(Map<IJEMHDataTypes.SectionLimit, List<LimitBean>> limitMap) {
        List<LimitSectionBean> limitBeans = new ArrayList<>();
        for (Map.Entry<IJEMHDataTypes.SectionLimit, List<LimitBean>> entry : limitMap.entrySet()) {
            LimitSectionBean bean = new LimitSectionBean();
            bean.setLimits(entry.getValue());
            bean.setSection(entry.getKey());
            limitBeans.add(bean);
        }
        return limitBeans;
    }
    /**
     * Describes each cluster node: its state, its liveness from the node statuses, an
     * ip:cacheListenerPort address, whether it is this node, and a REBOOT marker when it is alive
     * but isLimitLastUpdate("node.<id>") is false. needUpdate is true when any node carries the
     * marker. With no ClusterManager the result is an empty list with needUpdate false; a manager
     * with no nodes throws NoSuchElementException.
     */
    @Override public NodeBeanResult getNodes(){
        boolean isNeedUpdate = false;
        NodeBeanResult nodeBeanResult = new NodeBeanResult();
        IJEMHCacheManager cacheManager = fAos.getCacheManager();
        List<NodeBean> result = new ArrayList<>();
        ClusterManager clusterManager = fJiraStaticAccessor.getClusterManager();
        if (clusterManager != null) {
            // A null local node id becomes "" so that the equalsIgnoreCase call below always has a
            // non-null receiver.
            String currentNode = Optional.ofNullable(clusterManager.getNodeId()).orElse("");
            Set<Node> allNodes = clusterManager.getAllNodes();
            if (!CollectionUtils.isNotEmpty(allNodes)) {
                throw new NoSuchElementException(" Cluster is not configured ");
            }
            Set<NodeStatus> allStates = clusterManager.getAllNodeStatuses();
            Iterator<Node> iterator = allNodes.iterator();
            while (iterator.hasNext()) {
                Node node = iterator.next();
                String clusterNodeId = node.getNodeId();
                String status = node.getState().name();
                boolean isActive = getIsActive(clusterNodeId, allStates);
                Long cacheListener = node.getCacheListenerPort();
                String address = String.join(":",node.getIp(),String.valueOf(cacheListener));
                boolean needReboot = !cacheManager.isLimitLastUpdate("node." + clusterNodeId) && isActive;
                if (needReboot) {
                    isNeedUpdate = true;
                }
                String reboot = needReboot ? "REBOOT" : "";
                boolean isCurrent = currentNode.equalsIgnoreCase(clusterNodeId);
                NodeBean bean = new NodeBean(clusterNodeId, status, isActive, reboot,address, isCurrent);
                result.add(bean);
            }
            // Nodes are sorted by id in ascending order, whatever order getAllNodes returns them
            // in.
            Collections.sort(result, new Comparator<NodeBean>() {
                @Override
                public int compare(NodeBean o1, NodeBean o2) {
                    return o1.getId().compareTo(o2.getId());
                }
            });
        }
        nodeBeanResult.setNodes(result);
        nodeBeanResult.setNeedUpdate(isNeedUpdate);
        return nodeBeanResult;
    }
    /**
     * Matches ids case-insensitively. If several statuses share an id, the last one seen wins; a
     * node with no status is reported as inactive.
     */
    private boolean getIsActive(String id, Set<NodeStatus> allStates) {
        boolean isActive = false;
        for (NodeStatus status : allStates) {
            if (status.getNodeId().equalsIgnoreCase(id)) {
                isActive = status.isAlive();
            }
        }
        return isActive;
    }

    /**
     * Exact, case-sensitive match against the default limit keys. importLimitsXml uses it to
     * reject keys that have no default.
     */
    private boolean containsKey(String fullKey){
        boolean containsKey = false;
        IJEMHCacheManager cacheManager = fAos.getCacheManager();
        Properties properties = cacheManager.getCachedDefaultLimits();
        if (properties != null && !properties.isEmpty()) {
            List<Object> keys = Collections.list(properties.keys());
            for (Object key : keys) {
                String keyString = (String) key;
                if (keyString.equals(fullKey)) {
                    containsKey = true;
                }
            }
        }
        return containsKey;
    }
    
}
