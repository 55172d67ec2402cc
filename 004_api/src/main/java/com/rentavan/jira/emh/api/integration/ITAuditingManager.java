package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.json.JSONException;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.integration.beans.AuditEventBean;
import com.rentavan.jira.emh.api.integration.beans.ErrorProvocateurBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationAuditItemBean;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Timestamp;

/**
 * 
 * Interface which defines necessary functions for interacting with Audit
 * related functionality.
 * 
 */
public interface ITAuditingManager {

	/**
	 * Direction of the messages counted by createCurrentUsageData. The parameter that carries it
	 * there is named inbound, yet either value can be passed.
	 */
	enum ITMessageDirection {
		INBOUND, OUTBOUND
	}

	/**
	 * Method for setting whether auditing is enabled.
	 * 
	 * @param isEnabled
	 */
	void setAuditingEnabled(final boolean isEnabled);
	
	/**
	 * Helper method for setting the enable data usage auditing attribute.
	 * @param isEnabled
	 */
	void setDataUsageAuditingEnabled(final boolean isEnabled);

	/**
	 * Delete all audit related events
	 */
	void deleteAllAuditEvents();

	/**
	 * Method for getting the specific audit event report in JSON format.
	 * 
	 * @param eventId
	 * @return
	 * @throws IOException
	 */
	String getAuditEventAsJson(final int eventId) throws IOException;

	/**
	 * Return the report of a specific audit event as JSON.
	 * 
	 * @param eventId
	 *            id of the event to get.
	 * @return auditEvent details
	 */
	String getAuditEventReportAsJson(int eventId)
			throws JSONException;

	/**
	 * Return a specific audit event by id.
	 * 
	 * @param eventId
	 *            id of the event
	 * @return the event or null if not found.
	 */
	AuditEventBean getAuditEventAsBean(int eventId);

	/**
	 * Generate a zip string encoded in base64 of the specific audit event to
	 * sending to support
	 * 
	 * @param event
	 *            {@link AuditEventBean} into core plugin
	 * @return base64 string of zip file.
	 * @throws RemoteException
	 *             if failure occurs from bad clause or bad xml
	 */
	String generateSupportZipReport(AuditEventBean event)
			throws RemoteException;
	
	/**
	 * Set whether outbound messaging is enabled
	 */
	void setOutboundAuditingEnabled(final boolean enabled);

	/**
	 * Get count of outbound audit history events.
	 * 
	 * @return count of outbound audit history events.
	 */
	int getAuditNotificationHistoryEventsAsCount();

	/**
	 * Get count of inbound audit history events.
	 * 
	 * @return
	 */
	int getAuditIncomingMailEventsAsCount();

	/**
	 * Update an {@link AuditEventBean} with new information
	 * 
	 * @param item
	 *            to update into core plugin
	 */
	void updateInboundAuditItem(AuditEventBean item);

	/**
	 * Fetch a bean from the last audit item recorded in {@link IJEMHAuditItemEntityDef} table
	 * 
	 * @return a {@link AuditEventBean} from the database
	 */
	AuditEventBean getLastInboundAuditItem();

	/**
	 * Fetch a bean from the last audit item recorded.
	 * 
	 * @return a bean from the database
	 * 
	 */
	NotificationAuditItemBean getLastNotificationAuditItem()
			throws IOException;

	/**
	 * Fetch the available disk space on the root partition of the filesystem in
	 * megabytes.
	 * 
	 * @return the amount of space available in MB.
	 */
	long getDiskSpaceFreeMB();

	/**
	 * 
	 * @return the current state of the error system.
	 */
	ErrorProvocateurBean getErrorProvocateurSettings();
	
	/**
	 * Update the provocateur settings with the settings provided.
	 * 
	 * @param settings
	 *            settings to persist.
	 */
	void updateErrorProvocateurSettings(final ErrorProvocateurBean settings);

	/**
	 * Disable all error conditions.
	 */
	void deleteErrorProvocateurSettings();

	/**
	 * Create a saved report which is empty.
	 * 
	 * @return
	 */
	IJEMHInboundReport createEmptyInboundReport();

	/**
	 * Reprocess the event based on it's history then reprocess it
	 * 
	 * @param auditId
	 * @return
	 */
	AuditEventBean reprocessEvent(int auditId);

	/**
	 * Delete all usage data migration related items.
	 * 
	 */
	void deleteAllUsageData();

	/**
	 * @param project
	 * @param inbound
	 * @param messageCount
	 * @param bytes
	 */
	void createCurrentUsageData(Project project, ITMessageDirection inbound, long messageCount, long bytes, Timestamp ts);

	/**
	 * @param project
	 * @param messageCountIn
	 * @param messageCountOut
	 * @param usedBytesIn
	 * @param usedBytesOut
	 * @param eventTimestamp
	 */
	void createHourlyUsage(Project project, long messageCountIn, long messageCountOut, long usedBytesIn, long usedBytesOut,
			java.sql.Timestamp eventTimestamp);

	/**
	 * @param project
	 * @param messageCountIn
	 * @param messageCountOut
	 * @param usedBytesIn
	 * @param usedBytesOut
	 * @param eventTimestamp
	 */
	void createDailyUsage(Project project, long messageCountIn, long messageCountOut, long usedBytesIn,
			long usedBytesOut, java.sql.Timestamp eventTimestamp);

	/**
	 * @param project
	 * @param messageCountIn
	 * @param messageCountOut
	 * @param usedBytesIn
	 * @param usedBytesOut
	 * @param eventTimestamp
	 */
	void createMonthlyUsage(Project project, long messageCountIn, long messageCountOut, long usedBytesIn,
			long usedBytesOut, java.sql.Timestamp eventTimestamp);

	/**
	 * Each call moves usage from one tier to the next: current to hourly, hourly to daily, daily
	 * to monthly. These are the same tiers the create methods above write.
	 */
	void migrateCurrentToHourly();
	
	void migrateAllCurrentToHourly();

	void migrateHourlyToDaily();
	
	void migrateAllHourlyToDaily();
	
	void migrateDailyToMonthly();
	

	void migrateAllDailyToMonthly();

	/**
	 * Row counts per tier, so a test can check that a migration emptied the source tier and filled
	 * the next one.
	 */
	int getCurrentUsageEntityCount();

	int getHourlyUsageEntityCount();	
	
	int getDailyUsageEntityCount();
	
	int getMonthlyUsageEntityCount();

	/**
	 * Message totals per tier. The monthly getters leave the word Usage out of their names.
	 */
	long getCurrentUsageTotalMessages();

	long getHourlyUsageTotalMessages();

	long getDailyUsageTotalMessages();
	
	long getMonthlyTotalMessages();

	/**
	 * Data usage totals per tier, in the same order as the message totals.
	 */
	long getCurrentUsageTotalDataUsage();

	long getHourlyUsageTotalDataUsage();

	long getDailyUsageTotalDataUsage();
	
	long getMonthlyTotalDataUsage();
	
	/**
	 * Each removes old rows of one tier only; what counts as old is decided by the implementation.
	 */
	void deleteAllOldHourlyData();
	void deleteAllOldDailyData();
	void deleteAllOldMonthlyData();
	
	/**
	 * entityType picks which tier is checked. The timestamp is compared with each entity's
	 * creation time.
	 */
	boolean doEntitiesExistCreatedBeforeTimestamp(final java.sql.Timestamp timestamp, IJEMHDataTypes.UsageEntityTypes entityType);
	boolean doEntitiesExistCreatedAfterTimestamp(final java.sql.Timestamp timestamp, IJEMHDataTypes.UsageEntityTypes entityType);

	void migrateUsageTask();

	/**
	 * Lets a test check how many cluster locks are held, for example after a migration finishes.
	 */
	int getNumberOfCurrentClusterLocks();
}
