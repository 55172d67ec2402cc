package com.rentavan.jira.emh.rest.ui.model;

import java.sql.Timestamp;

/**
 * Per-hour usage for one project. It is keyed by project id or key plus a day value and an hour
 * value, and carries message and data volume counts as longs. HourlyUsageBean implements it, and
 * HourlyUsageSummaryBean holds a list of such items.
 */
public interface IJEMHHourlyUsageItem {
    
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
     * Sets the dayValue.
     *
     * @param dayValue the dayValue to set
     */
    void setDayValue(int dayValue);

    /**
     * gets the dayValue.
     *
     * @return the dayValue
     */
    int getDayValue();

    /**
     * Sets the hourValue.
     *
     * @param hourValue the hourValue to set
     */
    void setHourValue(int hourValue);
    
    /**
     * gets the hourValue.
     *
     * @return the hourValue
     */
    int getHourValue();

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
     * @param dataVolTxd the dataVolTxd to set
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
     * @param dataVolRxd the dataVolRxd to set
     */
    void setDataVolRxd(long dataVolRxd);

    /**
     * gets the dataVolRxd.
     *
     * @return the dataVolRxd
     */
    long getDataVolRxd();

}
