/*
 * Holds one month of usage figures for one project, copied from a stored monthly-usage entity by
 * the static factory and then exposed through the monthly-usage item interface. Message counts and
 * data volumes are kept separately for the transmitted and received directions, each as a long.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryMonthlyEntity;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A bean class containing JEMH monthly usage historical data. These are
 * designed to be exported wash REST endpoints/JSON seralization.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class MonthlyUsageBean implements IJEMHMonthlyUsageItem {

    private Timestamp created;
    /**
     * Stored in month but exposed as the monthValue property through setMonthValue and
     * getMonthValue.
     */
    private int month;
    private long projectId;
    private String projectKey;
    /**
     * Txd fields hold the transmitted direction and Rxd fields the received one, matching the
     * entity's Txd and Rxd getters one to one.
     */
    private long messageVolTxd;
    private long messageVolRxd;
    private long dataVolTxd;
    private long dataVolRxd;

    /**
     * Transform an instance of JEMHUsageHistoryMonthlyEntity into an instance
     * of MonthlyUsageBean.
     *
     * @param entity
     * @return
     */
    public static MonthlyUsageBean forHourlyUsageEntity(
            JEMHUsageHistoryMonthlyEntity entity) {
        // A null entity is not an error: this empty bean is returned with created and projectKey
        // null and every number 0, so callers always get a non-null result.
        MonthlyUsageBean monthlyUsageBean = new MonthlyUsageBean();
        if (entity != null) {
            monthlyUsageBean.setCreated(entity.getCreated());
            monthlyUsageBean.setMonthValue(entity.getMonthValue());
            monthlyUsageBean.setProjectId(entity.getProjectId());
            monthlyUsageBean.setProjectKey(entity.getProjectKey());
            // Each setter takes the entity getter for the same direction; swapping Rxd and Txd
            // here would swap the two columns in every export built from these beans.
            monthlyUsageBean.setMessageVolRxd(entity.getMessageVolumeRxd());
            monthlyUsageBean.setMessageVolTxd(entity.getMessageVolumeTxd());
            monthlyUsageBean.setDataVolRxd(entity.getDataVolumeRxd());
            monthlyUsageBean.setDataVolTxd(entity.getDataVolumeTxd());
        }
        return monthlyUsageBean;
    }

    @Override
    public Timestamp getCreated() {
        return created;
    }

    @Override
    public void setCreated(Timestamp created) {
        this.created = created;
    }

    @Override
    public void setMonthValue(int month) {
        this.month = month;
    }

    @Override
    public int getMonthValue() {
        return month;
    }

    @Override
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    @Override
    public long getProjectId() {
        return projectId;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public void setMessageVolTxd(long messageVolTxd) {
        this.messageVolTxd = messageVolTxd;
    }

    @Override
    public long getMessageVolTxd() {
        return messageVolTxd;
    }

    @Override
    public void setMessageVolRxd(long messageVolRxd) {
        this.messageVolRxd = messageVolRxd;
    }

    @Override
    public long getMessageVolRxd() {
        return messageVolRxd;
    }

    @Override
    public void setDataVolTxd(long dataVolTxd) {
        this.dataVolTxd = dataVolTxd;
    }

    @Override
    public long getDataVolTxd() {
        return dataVolTxd;
    }

    @Override
    public void setDataVolRxd(long dataVolRxd) {
        this.dataVolRxd = dataVolRxd;
    }

    @Override
    public long getDataVolRxd() {
        return dataVolRxd;
    }

}
