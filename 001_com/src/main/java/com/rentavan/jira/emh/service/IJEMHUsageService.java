package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryCurrentEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryHourlyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryMonthlyEntity;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Usage is kept at four granularities: current, hourly, daily and monthly. The migrate methods
 * move records from each level to the next coarser one.
 */
public interface IJEMHUsageService {

	public enum MessageDirection { INBOUND, OUTBOUND };

	public void deleteAllUsageEntities();

	public void createCurrentUsage(JEMHAuditEventEntity auditEvent);

	/**
	 * A current record takes raw bytes and a message count for one direction. The hourly, daily
	 * and monthly records take in and out totals in kilobytes.
	 */
	public void createCurrentUsage(
			Project project,
			IJEMHUsageService.MessageDirection direction,
			long bytesInMessage,
			long messageCount,
			Timestamp timestamp);

	public void createHourlyUsage(
			Project project,
			long dataInKb,
			long dataOutKb,
			long messagesIn,
			long messagesOut,
			Timestamp hourTimestamp);

	public void createDailyUsage(
			Project project,
			long dataInKb,
			long dataOutKb,
			long messagesIn,
			long messagesOut,
			Timestamp dayTimestamp);

	public void createMonthlyUsage(
			Project project,
			long dataInKb,
			long dataOutKb,
			long messagesIn,
			long messagesOut,
			Timestamp monthTimestamp);

	/**
	 * Together with migrateHourlyToDaily and migrateDailyToMonthly, this forms the chain current,
	 * hourly, daily, monthly.
	 */
	public void migrateCurrentToHourly();

	public void migrateHourlyToDaily();

	public void migrateDailyToMonthly();

	/**
	 * Note - use responsibly - do not assume it will always return all Current Usage records.
	 * The underlying AO implementation may only return a subset.
	 */
	public List<JEMHUsageHistoryCurrentEntity> getCurrentUsageEntities();

	/**
	 * Note - use responsibly - do not assume it will always return all Hourly Usage records.
	 * The underlying AO implementation may only return a subset.
	 */
	public List<JEMHUsageHistoryHourlyEntity> getHourlyUsageEntities();

	/**
	 * Note - use responsibly - do not assume it will always return all Daily Usage records.
	 * The underlying AO implementation may only return a subset.
	 */
	public List<JEMHUsageHistoryDailyEntity> getDailyUsageEntities();

	/**
	 * Note - use responsibly - do not assume it will always return all Monthly Usage records.
	 * The underlying AO implementation may only return a subset.
	 */
	public List<JEMHUsageHistoryMonthlyEntity> getMonthlyUsageEntities();

	/**
	 * Use these counts for totals, since the list getters above may return only a subset.
	 */
	public int getCurrentUsageEntityCount();

	public int getHourlyUsageEntityCount();

	public int getDailyUsageEntityCount();

	public int getMonthlyUsageEntityCount();

	/**
	 * Records outbound usage for the item as it is added to the mail queue; MessagingException and
	 * IOException propagate to the caller.
	 */
	public void recordOutboundUsageAndAddToMailQueue(SingleMailQueueItem mqItem, Issue issue)
			throws MessagingException, IOException;


	/**
	 * Names follow the usage table columns: timestamps, project id and key, plus a data volume and
	 * a message volume pair.
	 */
	enum dbColumns {
		CREATED
		,UPDATED
		,PROJECT_ID
		,PROJECT_KEY
		,DATA_VOLUME_RXD
		,DATA_VOLUME_TXD
		,MESSAGE_VOLUME_RXD
		,MESSAGE_VOLUME_TXD
	}
}
