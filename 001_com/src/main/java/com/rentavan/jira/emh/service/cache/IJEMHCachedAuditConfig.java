package com.rentavan.jira.emh.service.cache;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Cached Audit configuration interface.
 * 
 */
public interface IJEMHCachedAuditConfig extends Serializable {

	/**
	 * Whether auditing is enabled.
	 * 
	 * @return false if disabled, true if enabled
	 */
	public abstract boolean getAuditingEnabled();

	/**
	 * Indicates whether Notification Service Source Auditing is enabled.
	 * 
	 * @return false if disabled, true if enabled
	 */
	public abstract boolean isNotifSourceAuditEnabled();

	/**
	 * Indicates whether profile auditing is enabled.
	 * 
	 * @return false if disabled, true if enabled
	 */
	public abstract boolean isProfileAuditingEnabled();

	/**
	 * Returns the number of successfully sent messages.
	 * 
	 * @return the number of successes.
	 */
	public abstract long getSentSuccessCount();

	/**
	 * Returns the number of messages that failed to send.
	 * 
	 * @return the number of failures.
	 */
	public abstract long getSentFailureCount();

	/**
	 * Returns the history range.
	 * 
	 * @return the history range in use.
	 */
	public abstract String getHistoryRange();

	/**
	 * Returns the result count limit.
	 * 
	 * @return the result count limit
	 */
	public abstract int getResultLimit();

	/**
	 * Returns the range for which audited email should be retained.
	 * 
	 * @return the auto-delete range
	 */
	public abstract String getAutoDeleteRange();

	/**
	 * Finds whether auto-purging of successfully sent message content is enabled.
	 * 
	 * @return whether auto-purge of successes is enabled.
	 */
	public abstract boolean getAutoPurgeSuccesses();

	/**
	 * Returns the hour defined for purges
	 * 
	 * @return hour
	 */
	public abstract int getPurgeHour();

	/**
	 * Returns the minute defined for purges
	 * 
	 * @return the minute
	 */
	public abstract int getPurgeMinute();

	/**
	 * @return the lastPurge
	 */
	public abstract Timestamp getLastPurge();

	/**
	 * Returns the timestamp of the last purge completion
	 * 
	 * @return last completed purge timestamp
	 */
	public abstract Timestamp getLastPurgeCompleted();

	/**
	 * @return the lastPurgeDuration
	 */
	public abstract int getLastPurgeDuration();

	/**
	 * @return the lastPurgeCount
	 */
	public abstract int getLastPurgeCount();

	/**
	 * Returns the amount of data purged in the last round in kilobytes
	 * 
	 * @return the last amount purged in kB
	 */
	public abstract int getLastPurgedKB();

	/**
	 * Returns the current purge status
	 * 
	 * @return status string
	 */
	public abstract String getPurgeStatus();

	/**
	 * Returns the last purge exception
	 * 
	 * @return last purge exception
	 */
	public abstract String getLastPurgeException();

	/**
	 * Returns the profile in use for audit re-processing
	 * 
	 * @return the profile id in use
	 */
	public abstract int getReprocProfileId();

	/**
	 * Returns the reprocessing type
	 * 
	 * @return the reprocessing type
	 */
	public abstract String getReprocType();

	/**
	 * Returns the max audit event ID being used when re-processing.
	 * 
	 * @return max audit event ID being used when re-processing.
	 */
	public abstract int getReprocMaxId();

	/**
	 * Retrieves the user macros.
	 * 
	 * @return user macros
	 */
	public abstract String getUserMacros();

	/**
	 * Obtains the notification source retention window for audited
	 * notification sources
	 * 
	 * @return retention window
	 */
	public abstract String getNotifSourceRetentionWindow();

	/**
	 * Obtains the profile audit retention window for audited profiles
	 * 
	 * @return retention window
	 */
	public abstract String getProfileAuditRetentionWindow();

	/**
	 * Obtains whether messages are exported as EML
	 * 
	 * @return true if the export message format is EML, false otherwise
	 */
	public abstract boolean isExportAsEml();

	/**
	 * Whether usage history is enabled.
	 * 
	 * @return true if active, false otherwise
	 */
	public abstract boolean isUsageHistoryEnabled();

}
