package com.rentavan.jira.emh.rest.ui.model;

import java.sql.Timestamp;

/**
 * Monthly usage for one project, keyed only by a month value, with no day or hour.
 * IJEMHMonthlyUsageSummary holds lists of these and extends Serializable. This interface does not
 * extend Serializable, so Java serialization of a summary works only if the list and its items are
 * serializable themselves.
 */
public interface IJEMHMonthlyUsageItem {
    
    /**
     * gets the created.
     *
     * @return the created
     */
    Timestamp getCreated();

    /**
     * Sets the created.
     *
     * @param created the created to set
     */
    void setCreated(Timestamp created);

    /**
     * Sets the monthValue.
     *
     * @param monthValue the monthValue to set
     */
    void setMonthValue(int monthValue);

    /**
     * gets the monthValue.
     *
     * @return the monthValue
     */
    int getMonthValue();

    /**
     * Sets the projectId.
     *
     * @param projectId the projectId to set
     */
    void setProjectId(long projectId);

    /**
     * gets the projectId.
     *
     * @return the projectId
     */
    long getProjectId();

    /**
     * Sets the projectKey.
     *
     * @param projectKey the projectKey to set
     */
    void setProjectKey(String projectKey);

    /**
     * gets the projectKey.
     *
     * @return the projectKey
     */
    String getProjectKey();

    /**
     * Sets the messageVolTxd.
     *
     * @param messageVolTxd the messageVolTxd to set
     */
    void setMessageVolTxd(long messageVolTxd);

    /**
     * gets the messageVolTxd.
     *
     * @return the messageVolTxd
     */
    long getMessageVolTxd();

    /**
     * Sets the messageVolRxd.
     *
     * @param messageVolRxd the messageVolRxd to set
     */
    void setMessageVolRxd(long messageVolRxd);

    /**
     * gets the messageVolRxd.
     *
     * @return the messageVolRxd
     */
    long getMessageVolRxd();

    /**
     * Sets the dataVolTxd.
     *
     * @param dataVolTxd
     *            the dataVolTxd to set
     */
    void setDataVolTxd(long dataVolTxd);

    /**
     * gets the dataVolTxd.
     *
     * @return the dataVolTxd
     */
    long getDataVolTxd();

    /**
     * Sets the dataVolRxd.
     *
     * @param dataVolRxd
     *            the dataVolRxd to set
     */
    void setDataVolRxd(long dataVolRxd);

    /**
     * gets the dataVolRxd.
     *
     * @return the dataVolRxd
     */
    long getDataVolRxd();

}
