/*
 * Active Objects maps this to USG_HST_HOUR, holding per-project usage counters tagged with a day
 * value and an hour value plus created and updated timestamps.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("USG_HST_HOUR")
public interface JEMHUsageHistoryHourlyEntity extends Entity {

	public Timestamp getCreated();
	public void setCreated(Timestamp t);
	
	public Timestamp getUpdated();
	public void setUpdated(Timestamp t);
	
	/**
	 * Day, hour and project id are each indexed, so queries filtering on any of them can use an
	 * index instead of scanning the whole table.
	 */
	@Indexed
	public int getDayValue();
	public void setDayValue(int time);
	
	@Indexed
	public int getHourValue();
	public void setHourValue(int time);
	
	@Indexed
	public long getProjectId();
	public void setProjectId(long projectId);

	/**
	 * The project key is stored but not indexed, so filter by project id.
	 */
	public String getProjectKey();
	public void setProjectKey(String projectKey);
	
	/**
	 * Counters are long so large totals avoid int overflow.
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
