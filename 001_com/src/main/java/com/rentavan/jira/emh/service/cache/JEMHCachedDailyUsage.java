/*
 * Holds a serializable snapshot of one daily usage aggregate so it can be kept in a cache in place
 * of the AO entity. The constructor copies each field from a source JEMHUsageHistoryDailyEntity
 * once. After that, getters read only local fields and setters change only this copy, never the
 * source. Because it implements the entity interface, code that reads daily usage can take either
 * the entity or this copy.
 */
package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.service.EntityStub;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Local cache POJO used for usage history.
 * 
 */
public class JEMHCachedDailyUsage extends EntityStub implements JEMHUsageHistoryDailyEntity, Serializable {

	/**
	 * Fixed serial version, so serialized copies stay readable while the field set is unchanged.
	 */
	private static final long serialVersionUID = -6963889859085595300L;
	private Timestamp fCreated;
	private int fDay;
	private int fMonth;
	private long fProjectId;
	/**
	 * The null initializer is always overwritten by the constructor, so this is null only when the
	 * source entity returns null.
	 */
	private String fProjectKey = null;
	/**
	 * Txd and Rxd message and data volumes are kept as long counters, copied as-is from the
	 * entity.
	 */
	private long fMessageVolumeTxd;
	private long fMessageVolumeRxd;
	private long fDataVolumeTxd;
	private long fDataVolumeRxd;

	/**
	 * Construct the usage cached object from an AO daily aggregate entity object.
	 * 
	 * @param entity
	 */
	public JEMHCachedDailyUsage(JEMHUsageHistoryDailyEntity entity) {
		// The Timestamp is stored as returned by the entity, with no defensive copy made here.
		fCreated = entity.getCreated();
		fMonth = entity.getMonthValue();
		fDay = entity.getDayValue();
		fProjectId = entity.getProjectId();
		fProjectKey = entity.getProjectKey();
		fMessageVolumeTxd = entity.getMessageVolumeTxd();
		fMessageVolumeRxd = entity.getMessageVolumeRxd();
		fDataVolumeTxd = entity.getDataVolumeTxd();
		fDataVolumeRxd = entity.getDataVolumeRxd();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getDayValue()
	 */
	@Override
	public int getDayValue() {
		return fDay;
	}

	/**
	 * No range check: a day of 0 or 32 is stored as given.
	 */
	public void setDayValue(int day) {
		this.fDay = day;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getProjectId()
	 */
	@Override
	public long getProjectId() {
		return fProjectId;
	}

	/**
	 * Changing the ID leaves fProjectKey untouched, so the ID and key can disagree after this
	 * call.
	 */
	public void setProjectId(long projectId) {
		fProjectId = projectId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getProjectKey()
	 */
	@Override
	public String getProjectKey() {
		return fProjectKey;
	}

	/**
	 * Changing the key leaves fProjectId untouched, so the two can disagree.
	 */
	public void setProjectKey(String projectKey) {
		fProjectKey = projectKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getMessageVolumeTxd
	 * ()
	 */
	@Override
	public long getMessageVolumeTxd() {
		return fMessageVolumeTxd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.
	 * JEMHUsageHistoryDailyEntity#setMessageVolumeTxd(long)
	 */
	@Override
	public void setMessageVolumeTxd(long msgVolTxd) {
		// Overwrites rather than adds: setting 5 after 10 leaves 5, not 15.
		fMessageVolumeTxd = msgVolTxd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getMessageVolumeRxd
	 * ()
	 */
	@Override
	public long getMessageVolumeRxd() {
		return fMessageVolumeRxd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.
	 * JEMHUsageHistoryDailyEntity#setMessageVolumeRxd(long)
	 */
	@Override
	public void setMessageVolumeRxd(long msgVolRxd) {
		// Replaces the received message count; it does not accumulate.
		fMessageVolumeRxd = msgVolRxd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getDataVolumeTxd()
	 */
	@Override
	public long getDataVolumeTxd() {
		return fDataVolumeTxd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#setDataVolumeTxd(
	 * long)
	 */
	@Override
	public void setDataVolumeTxd(long dataVolTxd) {
		// Replaces the transmitted data volume; earlier values are lost.
		fDataVolumeTxd = dataVolTxd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getDataVolumeRxd()
	 */
	@Override
	public long getDataVolumeRxd() {
		return fDataVolumeRxd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#setDataVolumeRxd(
	 * long)
	 */
	@Override
	public void setDataVolumeRxd(long dataVolRxd) {
		// Replaces the received data volume; earlier values are lost.
		fDataVolumeRxd = dataVolRxd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getMonthValue()
	 */
	@Override
	public int getMonthValue() {
		return fMonth;
	}

	/**
	 * No range check: a month of 0 or 13 is stored as given.
	 */
	public void setMonthValue(int monthValue) {
		this.fMonth = monthValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#getCreated()
	 */
	@Override
	public Timestamp getCreated() {
		return fCreated;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity#setCreated(
	 * java.sql.Timestamp)
	 */
	@Override
	public void setCreated(Timestamp created) {
		// Stores the caller's Timestamp reference without copying it, so later changes to that
		// object show here.
		this.fCreated = created;
	}

}
