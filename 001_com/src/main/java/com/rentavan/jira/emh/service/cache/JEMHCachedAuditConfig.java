package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;

import java.sql.Timestamp;

/**
 * Cached version of the app auditing config. When recreating or updating the
 * cached entity we <em>copy</em> the data in from the source object.
 * 
 */
public class JEMHCachedAuditConfig implements IJEMHCachedAuditConfig {

	/**
	 * Both constructors assign every field, so these initial defaults never show on a built
	 * instance.
	 */
	private boolean fAuditingEnabled = false;
	private boolean fNotifSourceAuditEnabled = false;
	private boolean fProfileAuditingEnabled = false;
	private long fSentSuccessCount = 0;
	private long fSentFailureCount = 0;
	private String fHistoryRange;
	private int fResultLimit;
	private String fAutoDeleteRange;
	private boolean fAutoPurgeSuccesses = false;
	private int fPurgeHour;
	private int fPurgeMinute;
	private Timestamp fLastPurge;
	private Timestamp fLastPurgeCompleted;
	private int fLastPurgeDuration;
	private int fLastPurgeCount;
	private int fLastPurgedKB;
	private String fPurgeStatus;
	private String fLastPurgeException;
	private int fReprocProfileId;
	private String fReprocType;
	private int fReprocMaxId;
	private String fUserMacros;
	private String fNotifSourceRetentionWindow;
	private String fProfileAuditRetentionWindow;
	private boolean fExportAsEml;
	private boolean fUsageHistoryEnabled;

	/**
	 * Copy constructor from another cached config.
	 */
	public JEMHCachedAuditConfig(IJEMHCachedAuditConfig source) {
		// Each interface getter needs a matching line here. A field left out keeps its Java
		// default, false, 0 or null, without any error.
		fAuditingEnabled = source.getAuditingEnabled();
		fNotifSourceAuditEnabled = source.isNotifSourceAuditEnabled();
		fProfileAuditingEnabled = source.isProfileAuditingEnabled();
		fSentSuccessCount = source.getSentSuccessCount();
		fSentFailureCount = source.getSentFailureCount();
		fHistoryRange = source.getHistoryRange();
		fResultLimit = source.getResultLimit();
		fAutoDeleteRange = source.getAutoDeleteRange();
		fAutoPurgeSuccesses = source.getAutoPurgeSuccesses();
		fPurgeHour = source.getPurgeHour();
		fPurgeMinute = source.getPurgeMinute();
		// Assigns the Timestamp reference exactly as the getter returns it.
		fLastPurge = source.getLastPurge();
		fLastPurgeCompleted = source.getLastPurgeCompleted();
		fLastPurgeDuration = source.getLastPurgeDuration();
		fLastPurgeCount = source.getLastPurgeCount();
		fLastPurgedKB = source.getLastPurgedKB();
		fPurgeStatus = source.getPurgeStatus();
		fLastPurgeException = source.getLastPurgeException();
		fReprocProfileId = source.getReprocProfileId();
		fReprocType = source.getReprocType();
		fReprocMaxId = source.getReprocMaxId();
		fUserMacros = source.getUserMacros();
		fNotifSourceRetentionWindow = source.getNotifSourceRetentionWindow();
		fProfileAuditRetentionWindow = source.getProfileAuditRetentionWindow();
		fExportAsEml = source.isExportAsEml();
		fUsageHistoryEnabled = source.isUsageHistoryEnabled();
	}

	/**
	 * Constructor copying from an AO entity
	 * 
	 * @param entity
	 */
	public JEMHCachedAuditConfig(JEMHAuditConfigEntity entity) {
		// This list must match the copy constructor field for field, or the two ways of building
		// the cache will disagree.
		fAuditingEnabled = entity.getAuditingEnabled();
		fNotifSourceAuditEnabled = entity.isNotifSourceAuditEnabled();
		fProfileAuditingEnabled = entity.isProfileAuditingEnabled();
		fSentSuccessCount = entity.getSentSuccessCount();
		fSentFailureCount = entity.getSentFailureCount();
		fHistoryRange = entity.getHistoryRange();
		fResultLimit = entity.getResultLimit();
		fAutoDeleteRange = entity.getAutoDeleteRange();
		fAutoPurgeSuccesses = entity.getAutoPurgeSuccesses();
		fPurgeHour = entity.getPurgeHour();
		fPurgeMinute = entity.getPurgeMinute();
		// Timestamps are assigned as the entity getter returns them.
		fLastPurge = entity.getLastPurge();
		fLastPurgeCompleted = entity.getLastPurgeCompleted();
		fLastPurgeDuration = entity.getLastPurgeDuration();
		fLastPurgeCount = entity.getLastPurgeCount();
		fLastPurgedKB = entity.getLastPurgedKB();
		fPurgeStatus = entity.getPurgeStatus();
		fLastPurgeException = entity.getLastPurgeException();
		fReprocProfileId = entity.getReprocProfileId();
		fReprocType = entity.getReprocType();
		fReprocMaxId = entity.getReprocMaxId();
		fUserMacros = entity.getUserMacros();
		fNotifSourceRetentionWindow = entity.getNotifSourceRetentionWindow();
		fProfileAuditRetentionWindow = entity.getProfileAuditRetentionWindow();
		fExportAsEml = entity.isExportAsEml();
		fUsageHistoryEnabled = entity.isUsageHistoryEnabled();
	}

	/**
	 * Whether auditing is enabled.
	 * 
	 * @return false if disabled, true if enabled
	 */
	@Override
	public boolean getAuditingEnabled() {
		return fAuditingEnabled;
	}

	/**
	 * Indicates whether Notification Service Source Auditing is enabled.
	 * 
	 * @return false if disabled, true if enabled
	 */
	@Override
	public boolean isNotifSourceAuditEnabled() {
		return fNotifSourceAuditEnabled;
	}

	/**
	 * Indicates whether profile auditing is enabled.
	 * 
	 * @return false if disabled, true if enabled
	 */
	@Override
	public boolean isProfileAuditingEnabled() {
		return fProfileAuditingEnabled;
	}

	/**
	 * @return the sentSuccessCount
	 */
	@Override
	public long getSentSuccessCount() {
		// There are no setters, so primitive and String values stay as they were at construction.
		// A changed source needs a new instance.
		return fSentSuccessCount;
	}

	/**
	 * @return the sentFailureCount
	 */
	@Override
	public long getSentFailureCount() {
		return fSentFailureCount;
	}

	/**
	 * Returns the history range.
	 * 
	 * @return the history range in use.
	 */
	@Override
	public String getHistoryRange() {
		return fHistoryRange;
	}

	/**
	 * Returns the result count limit.
	 * 
	 * @return the result count limit
	 */
	@Override
	public int getResultLimit() {
		// Stored as read, with no range check.
		return fResultLimit;
	}

	/**
	 * Returns the range for which audited email should be retained.
	 * 
	 * @return the auto-delete range
	 */
	@Override
	public String getAutoDeleteRange() {
		return fAutoDeleteRange;
	}

	/**
	 * Finds whether auto-purging of successfully sent message content is enabled.
	 * 
	 * @return whether auto-purge of successes is enabled.
	 */
	@Override
	public boolean getAutoPurgeSuccesses() {
		return fAutoPurgeSuccesses;
	}

	/**
	 * Returns the hour defined for purges
	 * 
	 * @return hour
	 */
	@Override
	public int getPurgeHour() {
		// Stored as read. Nothing here limits it to a valid hour of the day.
		return fPurgeHour;
	}

	/**
	 * Returns the minute defined for purges
	 * 
	 * @return the minute
	 */
	@Override
	public int getPurgeMinute() {
		// Stored as read. Nothing here limits it to a valid minute.
		return fPurgeMinute;
	}

	/**
	 * @return the lastPurge
	 */
	@Override
	public Timestamp getLastPurge() {
		return fLastPurge;
	}

	/**
	 * Returns the timestamp of the last purge completion
	 * 
	 * @return last completed purge timestamp
	 */
	@Override
	public Timestamp getLastPurgeCompleted() {
		return fLastPurgeCompleted;
	}

	/**
	 * @return the lastPurgeDuration
	 */
	@Override
	public int getLastPurgeDuration() {
		return fLastPurgeDuration;
	}

	/**
	 * @return the lastPurgeCount
	 */
	@Override
	public int getLastPurgeCount() {
		return fLastPurgeCount;
	}

	/**
	 * Returns the amount of data purged in the last round in kilobytes
	 * 
	 * @return the last amount purged in kB
	 */
	@Override
	public int getLastPurgedKB() {
		return fLastPurgedKB;
	}

	/**
	 * Returns the current purge status
	 * 
	 * @return status string
	 */
	@Override
	public String getPurgeStatus() {
		return fPurgeStatus;
	}

	/**
	 * Returns the last purge exception
	 * 
	 * @return last purge exception
	 */
	@Override
	public String getLastPurgeException() {
		// Held as text, not as a Throwable.
		return fLastPurgeException;
	}

	/**
	 * Returns the profile in use for audit re-processing
	 * 
	 * @return the profile id in use
	 */
	@Override
	public int getReprocProfileId() {
		return fReprocProfileId;
	}

	/**
	 * Returns the reprocessing type
	 * 
	 * @return the reprocessing type
	 */
	@Override
	public String getReprocType() {
		return fReprocType;
	}

	/**
	 * Returns the max audit event ID being used when re-processing.
	 * 
	 * @return max audit event ID being used when re-processing.
	 */
	@Override
	public int getReprocMaxId() {
		return fReprocMaxId;
	}

	/**
	 * Retrieves the user macros.
	 * 
	 * @return user macros
	 */
	@Override
	public String getUserMacros() {
		return fUserMacros;
	}

	/**
	 * Obtains the notification source retention window for audited
	 * notification sources
	 * 
	 * @return retention window
	 */
	@Override
	public String getNotifSourceRetentionWindow() {
		return fNotifSourceRetentionWindow;
	}

	/**
	 * Obtains the profile audit retention window for audited profiles
	 * 
	 * @return retention window
	 */
	@Override
	public String getProfileAuditRetentionWindow() {
		return fProfileAuditRetentionWindow;
	}

	/**
	 * Obtains whether messages are exported as EML
	 * 
	 * @return true if the export message format is EML, false otherwise
	 */
	@Override
	public boolean isExportAsEml() {
		return fExportAsEml;
	}

	/**
	 * Whether usage history is enabled.
	 * 
	 * @return true if active, false otherwise
	 */
	@Override
	public boolean isUsageHistoryEnabled() {
		return fUsageHistoryEnabled;
	}

}
