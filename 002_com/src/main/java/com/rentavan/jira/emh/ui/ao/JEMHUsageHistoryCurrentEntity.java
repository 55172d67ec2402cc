/*
 * Active Objects maps this to USG_HST_CURR, holding per-project usage counters with created and
 * updated timestamps; unlike the daily, hourly and monthly tables it has no time bucket column and
 * no indexes.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("USG_HST_CURR")
public interface JEMHUsageHistoryCurrentEntity extends Entity {

	/**
	 * Timestamp properties map to date-time columns.
	 */
	public Timestamp getCreated();
	public void setCreated(Timestamp t);
	
	public Timestamp getUpdated();
	public void setUpdated(Timestamp t);
	
	public long getProjectId();
	public void setProjectId(long projectId);

	public String getProjectKey();
	public void setProjectKey(String projectKey);
	
	/**
	 * The counters are long, so large running totals fit without int overflow.
	 */
	public long getMessageVolumeTxd();
	public void setMessageVolumeTxd(long msgVolTxd);
	
	public long getMessageVolumeRxd();
	public void setMessageVolumeRxd(long msgVolRxd);
	
	public long getDataVolumeTxd();
	public void setDataVolumeTxd(long dataVolTxd);
	
	public long getDataVolumeRxd();
	public void setDataVolumeRxd(long dataVolRxd);
}
