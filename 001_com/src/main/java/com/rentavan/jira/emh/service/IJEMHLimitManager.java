package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.LimitBean;
import com.rentavan.jira.emh.api.export.beans.LimitSectionBean;
import com.rentavan.jira.emh.rest.ui.model.NodeBeanResult;
import com.rentavan.jira.emh.ui.ao.bean.UILimitImportSummaryBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Limits are stored per SectionLimit. getSectionLimitFromKey decides which section a key is saved
 * into, so updateLimits and imports depend on it for placement. In updateLimits, an id of 0
 * creates a new record and any other id updates that record.
 */
public interface IJEMHLimitManager {

    /**
     * Property key name; renaming the value stops older stored timestamps from being found.
     */
    String LIMIT_CHANGED_TIMESTAMP = "limit_changed_timestamp";
    /**
     * Key prefix ending with a dot, so a per-node suffix can be appended to form one key per node.
     */
    String NODE_START_TIMESTAMP = "node.";

    /**
     * Returns only the given section's limits, grouped as section beans. The no-argument overload
     * below flattens every section into one list of LimitBeans.
     */
    List<LimitSectionBean> getAllLimits(IJEMHDataTypes.SectionLimit section);

    /**
     * Return a list of all limits from all sections.
     *
     * @return a list of LimitBeans.
     */
    List<LimitBean> getAllLimits();

    /**
     * Given a list of limit beans, create or update the persisted limit.  If
     * limit.id is 0 then in the engine_mailhandler.properties file then a
     * new LimitAO record will be created.  Otherwise an existing record
     * is updated by id.
     *
     * @param limits edited limit beans
     */
    void updateLimits(List<LimitBean> limits);

    Properties loadDefaultLimitProperties();

    /**
     * Given a limit key, return the Section that the key will
     * need to be saved into
     *
     * @param key
     * @return
     */
    IJEMHDataTypes.SectionLimit getSectionLimitFromKey(final String key);

    /**
     * Export all limit entity records to a XML file
     *
     * @return XML file
     */
    File exportAllLimits();

    /**
     * Read XML representation of limits and save to Limit Entity.
     *
     * @param xmlData
     * @param finalEmhVersion current version of JEMH
     * @return a UILimitImportSummaryBean object to be serialized by REST
     */
    UILimitImportSummaryBean importLimitsXml(InputStream xmlData, String finalEmhVersion) throws IOException;

    /**
     * Given a map of the sections and there limits
     * expected by the exporter, this function will
     * convert between the two types of class graphs.
     *
     * @param sections a map of the section objects
     * @return limit section bean that contain the limits for each section
     */
    List<LimitSectionBean> convertLimits(final Map<IJEMHDataTypes.SectionLimit, List<LimitBean>> sections);

    /**
     * Get a list of nodes and a hash representing the config heirarchy.
     *
     * @return
     */
    NodeBeanResult getNodes();
}
