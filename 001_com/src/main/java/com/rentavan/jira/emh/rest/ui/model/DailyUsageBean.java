/*
 * One day's usage row for one project, with message and data volumes split into sent (Txd) and
 * received (Rxd). The static factory copies an hourly usage entity into a new bean and derives the
 * month from the entity's created timestamp. Every other accessor simply stores or returns a field
 * to satisfy IJEMHDailyUsageItem.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryHourlyEntity;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 
 * The message and data volume tracking for each day, for which the entire plugin 
 * entire plug has been used. 
 *
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DailyUsageBean implements IJEMHDailyUsageItem {
	private Timestamp created;
	private int month;
	private int day;
	private long projectId;
	private String projectKey;
	private long messageVolTxd,messageVolRxd;
	private long dataVolTxd,dataVolRxd;

	/**
	 * A null entity yields an empty bean: null timestamp and key, and zeros elsewhere. A non-null
	 * entity must have a non-null created value, because the month is read from it directly.
	 * Timestamp.toLocalDateTime uses the JVM's default time zone, so a timestamp falling in March
	 * there gives month 3. The day is copied from the entity's own day value, not taken from the
	 * timestamp, so the two are not cross-checked.
	 */
	public static DailyUsageBean forDailyUsageEntity(JEMHUsageHistoryHourlyEntity inputEntity) {
		DailyUsageBean result = new DailyUsageBean();
		if (inputEntity != null) {
			result.setCreated(inputEntity.getCreated());
			result.setMonthValue(inputEntity.getCreated().toLocalDateTime().getMonthValue());
			result.setDayValue(inputEntity.getDayValue());
			result.setProjectId(inputEntity.getProjectId());
			result.setProjectKey(inputEntity.getProjectKey());
			// Each received volume is mapped to its Rxd field and each sent volume to its Txd
			// field. Swapping a pair here would invert the report without any error.
			result.setMessageVolRxd(inputEntity.getMessageVolumeRxd());
			result.setMessageVolTxd(inputEntity.getMessageVolumeTxd());
			result.setDataVolRxd(inputEntity.getDataVolumeRxd());
			result.setDataVolTxd(inputEntity.getDataVolumeTxd());
		}
		return result;
		
	}
	
	@Override
	public void setCreated(Timestamp datetime) {
		this.created = datetime;
	}
	
	@Override
	public Timestamp getCreated() {
		return this.created;
	}

	@Override
	public void setMonthValue(int month) {
		this.month = month;
	}
	
	@Override
	public int getMonthValue() {
		return this.month;
	}
	
	@Override
	public void setDayValue(int dayVal) {
		this.day = dayVal;
	}

	@Override
	public int getDayValue() {
		return this.day;
	}

	@Override
	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	@Override
	public long getProjectId() {
		return this.projectId;
	}

	@Override
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	
	@Override
	public String getProjectKey() {
		return this.projectKey;
	}
	
	@Override
	public void setMessageVolTxd(long messageVolTxd) {
		this.messageVolTxd = messageVolTxd;
	}

	@Override
	public long getMessageVolTxd() {
		return this.messageVolTxd;
	}

	@Override
	public void setMessageVolRxd(long messageVolRxd) {
		this.messageVolRxd = messageVolRxd;
	}

	@Override
	public long getMessageVolRxd() {
		return this.messageVolRxd;
	}

	@Override
	public void setDataVolTxd(long dataVolTxd) {
		this.dataVolTxd = dataVolTxd;
	}

	@Override
	public long getDataVolTxd() {
		return this.dataVolTxd;
	}

	@Override
	public void setDataVolRxd(long dataVolRxd) {
		this.dataVolRxd = dataVolRxd;
	}

	@Override
	public long getDataVolRxd() {
		return this.dataVolRxd;
	}

}
