package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryHourlyEntity;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Bean view of a single project's hourly usage record, holding message and
 * data volume counts.
 */

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class HourlyUsageBean implements IJEMHHourlyUsageItem {

    /**
     * With PUBLIC_MEMBER access, JAXB names properties after the getters, so day and hour appear
     * as dayValue and hourValue.
     */
    private Timestamp created;
    private int day;
    private int hour;
    private long projectId;
    private String projectKey;
    private long messageVolTxd;
    private long messageVolRxd;
    private long dataVolTxd;
    private long dataVolRxd;

    /**
     * Creates a bean view from a backend AO system type
     *
     * @param entity
     *            the entity to turn into a bean
     * @return the bean represented as a view object
     */
    public static HourlyUsageBean forHourlyUsageEntity(JEMHUsageHistoryHourlyEntity entity) {

	// The bean is always non-null, so callers need no null check on the result.
	HourlyUsageBean hourlyUsageBean = new HourlyUsageBean();
	if (entity != null) {
	    hourlyUsageBean.setCreated(entity.getCreated());
	    hourlyUsageBean.setDayValue(entity.getDayValue());
	    hourlyUsageBean.setHourValue(entity.getHourValue());
	    hourlyUsageBean.setProjectId(entity.getProjectId());
	    hourlyUsageBean.setProjectKey(entity.getProjectKey());
	    hourlyUsageBean.setMessageVolRxd(entity.getMessageVolumeRxd());
	    hourlyUsageBean.setMessageVolTxd(entity.getMessageVolumeTxd());
	    hourlyUsageBean.setDataVolRxd(entity.getDataVolumeRxd());
	    hourlyUsageBean.setDataVolTxd(entity.getDataVolumeTxd());
	}
	return hourlyUsageBean;
    }

    /**
     * gets the created.
     *
     * @return the created
     */
    @Override
    public Timestamp getCreated() {
	return created;
    }

    /**
     * Sets the created.
     *
     * @param created
     *            the created to set
     */
    @Override
    public void setCreated(Timestamp created) {
	this.created = created;
    }

    /**
     * Sets the dayValue.
     *
     * @param dayValue
     *            the dayValue to set
     */
    @Override
    public void setDayValue(int dayValue) {
	// The value is stored in the field named day, while the property is called dayValue.
	this.day = dayValue;
    }

    /**
     * gets the dayValue.
     *
     * @return the dayValue
     */
    @Override
    public int getDayValue() {
	return day;
    }

    /**
     * gets the hourValue.
     *
     * @return the hourValue
     */
    @Override
    public int getHourValue() {
	return hour;
    }

    /**
     * Sets the hourValue.
     *
     * @param value
     *            the hourValue to set
     */
    @Override
    public void setHourValue(int value) {
	hour = value;
    }

    /**
     * Sets the projectId.
     *
     * @param projectId
     *            the projectId to set
     */
    @Override
    public void setProjectId(long projectId) {
	this.projectId = projectId;
    }

    /**
     * gets the projectId.
     *
     * @return the projectId
     */
    @Override
    public long getProjectId() {
	return projectId;
    }

    /**
     * Sets the projectKey.
     *
     * @param projectKey
     *            the projectKey to set
     */
    @Override
    public void setProjectKey(String projectKey) {
	this.projectKey = projectKey;
    }

    /**
     * gets the projectKey.
     *
     * @return the projectKey
     */
    @Override
    public String getProjectKey() {
	return projectKey;
    }

    /**
     * Sets the messageVolTxd.
     *
     * @param messageVolTxd
     *            the messageVolTxd to set
     */
    @Override
    public void setMessageVolTxd(long messageVolTxd) {
	this.messageVolTxd = messageVolTxd;
    }

    /**
     * gets the messageVolTxd.
     *
     * @return the messageVolTxd
     */
    @Override
    public long getMessageVolTxd() {
	return messageVolTxd;
    }

    /**
     * Sets the messageVolRxd.
     *
     * @param messageVolRxd
     *            the messageVolRxd to set
     */
    @Override
    public void setMessageVolRxd(long messageVolRxd) {
	this.messageVolRxd = messageVolRxd;
    }

    /**
     * gets the messageVolRxd.
     *
     * @return the messageVolRxd
     */
    @Override
    public long getMessageVolRxd() {
	return messageVolRxd;
    }

    /**
     * Sets the dataVolTxd.
     *
     * @param dataVolTxd
     *            the dataVolTxd to set
     */
    @Override
    public void setDataVolTxd(long dataVolTxd) {
	this.dataVolTxd = dataVolTxd;
    }

    /**
     * gets the dataVolTxd.
     *
     * @return the dataVolTxd
     */
    @Override
    public long getDataVolTxd() {
	return dataVolTxd;
    }

    /**
     * Sets the dataVolRxd.
     *
     * @param dataVolRxd
     *            the dataVolRxd to set
     */
    @Override
    public void setDataVolRxd(long dataVolRxd) {
	this.dataVolRxd = dataVolRxd;
    }

    /**
     * gets the dataVolRxd.
     *
     * @return the dataVolRxd
     */
    @Override
    public long getDataVolRxd() {
	return dataVolRxd;
    }

}
