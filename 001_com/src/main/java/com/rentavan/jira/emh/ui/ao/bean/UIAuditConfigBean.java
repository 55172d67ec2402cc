/*
 * Takes a snapshot of a cached audit configuration and stores it in a mutable bean that implements
 * the audit config entity definition, so UI code can read and edit purge, reprocessing, retention
 * and export settings without touching the cache. The constructor copies each value once through
 * the setters. Calling a setter on the bean afterwards only replaces the bean's own field. Every
 * accessor reads or writes its own field, with no validation or conversion.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.ao.IJEMHAuditConfigEntityDef;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;

import java.sql.Timestamp;

public class UIAuditConfigBean implements IJEMHAuditConfigEntityDef {

	/**
	 * The source must not be null: the first statement dereferences it, so a null argument throws
	 * NullPointerException before any field is set. The result limit has no counterpart read here,
	 * so it keeps its default of 0.
	 */
	public UIAuditConfigBean(IJEMHCachedAuditConfig e) {
		// The sent counters are kept as longs, matching the source getters, so large totals pass
		// through without narrowing to int.
		setSentSuccessCount(e.getSentSuccessCount());
		setSentFailureCount(e.getSentFailureCount());
		setAuditingEnabled(e.getAuditingEnabled());
		setHistoryRange(e.getHistoryRange());
		setAutoDeleteRange(e.getAutoDeleteRange());
		setAutoPurgeSuccesses(e.getAutoPurgeSuccesses());
		setPurgeHour(e.getPurgeHour());
		setPurgeMinute(e.getPurgeMinute());
		setLastPurge(e.getLastPurge());
		setLastPurgeCompleted(e.getLastPurgeCompleted());
		setLastPurgeDuration(e.getLastPurgeDuration());
		setLastPurgeCount(e.getLastPurgeCount());
		setLastPurgedKB(e.getLastPurgedKB());
		setPurgeStatus(e.getPurgeStatus());
		setLastPurgeDuration(e.getLastPurgeDuration());
		setLastPurgeException(e.getLastPurgeException());
		// The reprocessing profile id, type string and maximum id are carried as plain values for
		// the UI to show and edit.
		setReprocProfileId(e.getReprocProfileId());
		setReprocType(e.getReprocType());
		setReprocMaxId(e.getReprocMaxId());
		setUserMacros(e.getUserMacros());
		// Flags read through is-style getters on the source are stored in plain boolean fields and
		// exposed again through is-style getters below.
		setNotifSourceAuditEnabled(e.isNotifSourceAuditEnabled());
		setNotifSourceRetentionWindow(e.getNotifSourceRetentionWindow());
		setProfileAuditingEnabled(e.isProfileAuditingEnabled());
		setProfileAuditRetentionWindow(e.getProfileAuditRetentionWindow());
		setExportAsEml(e.isExportAsEml());
		setUsageHistoryEnabled(e.isUsageHistoryEnabled());
	}
	
	/**
	 * Primitive fields default to 0 or false and object fields default to null. The constructor
	 * assigns every field except fResultLimit, so these defaults only show through for the result
	 * limit.
	 */
	private long fSentSuccessCount;
	private long fSentFailureCount;
	private boolean fAuditingEnabled;
	/**
	 * The history range and the auto-delete range are kept as strings exactly as the source
	 * provides them; nothing in this bean parses them.
	 */
	private String fHistoryRange;
	private int fResultLimit;
	private String fAutoDeleteRange;
	private boolean fAutoPurgeSuccesses;
	/**
	 * Purge hour and minute are stored as given with no range check, so any int the source holds
	 * passes through unchanged.
	 */
	private int fPurgeHour;
	private int fPurgeMinute;
	private Timestamp fLastPurge;
	private Timestamp fLastPurgeCompleted;
	private int fLastPurgeDuration;
	private int fLastPurgeCount;
	/**
	 * Backs the getLastPurgedKB and setLastPurgedKB pair; the field name differs slightly from the
	 * accessor names, so trace it by the accessors.
	 */
	private int fLastPurgeKB;
	private String fLastPurgeException;
	private String fPurgeStatus;
	private int fReprocProfileId;
	private String fReprocType;
	private int fReprocMaxId;
	private String fUserMacros;
	/**
	 * Backs the isNotifSourceAuditEnabled pair, whose accessors use the shorter Notif spelling;
	 * the retention window field below follows the same pattern.
	 */
	private boolean fNotificationSourceAuditEnabled;
	private boolean fProfileAuditingEnabled;
	private String fNotificationSourceRetentionWindow;
	private String fProfileAuditRetentionWindow;
	private boolean fExportAsEml;
	private boolean fUsageHistoryEnabled;
	
	public long getSentSuccessCount() {
		return fSentSuccessCount;
	}

	public void setSentSuccessCount(long value) {
		fSentSuccessCount = value;
	}

	public long getSentFailureCount() {
		return fSentFailureCount;
	}

	public void setSentFailureCount(long value) {
		fSentFailureCount = value;
	}

	public boolean getAuditingEnabled() {
		return fAuditingEnabled;
	}

	public void setAuditingEnabled(boolean value) {
		fAuditingEnabled = value;
	}

	public String getHistoryRange() {
		return fHistoryRange;
	}

	public void setHistoryRange(String range) {
		fHistoryRange = range;
	}

	/**
	 * This value is not filled by the constructor, so it returns 0 unless setResultLimit has been
	 * called on this instance.
	 */
	public int getResultLimit() {
		return fResultLimit;
	}

	public void setResultLimit(int limit) {
		this.fResultLimit = limit;
	}

	/**
	 * The methods marked Override from here on satisfy the entity definition interface, and each
	 * one is a direct field read or write.
	 */
	@Override
	public void setAutoDeleteRange(String range) {
		this.fAutoDeleteRange = range;
	}

	@Override
	public String getAutoDeleteRange() {
		return fAutoDeleteRange;
	}

	@Override
	public void setAutoPurgeSuccesses(boolean autoPurge) {
		fAutoPurgeSuccesses = autoPurge;
	}

	@Override
	public boolean getAutoPurgeSuccesses() {
		return fAutoPurgeSuccesses;
	}

	@Override
	public int getPurgeHour() {
		return fPurgeHour;
	}

	@Override
	public void setPurgeHour(int hour) {
		fPurgeHour = hour;
	}

	@Override
	public int getPurgeMinute() {
		return fPurgeMinute;
	}

	@Override
	public void setPurgeMinute(int minute) {
		fPurgeMinute = minute;
	}

	@Override
	public Timestamp getLastPurge() {
		return fLastPurge;
	}

	@Override
	public void setLastPurge(Timestamp created) {
		fLastPurge = created;
	}

	@Override
	public Timestamp getLastPurgeCompleted() {
		return fLastPurgeCompleted;
	}

	@Override
	public void setLastPurgeCompleted(Timestamp created) {
		fLastPurgeCompleted = created;
	}

	@Override
	public int getLastPurgeDuration() {
		return fLastPurgeDuration;
	}

	@Override
	public void setLastPurgeDuration(int millis) {
		fLastPurgeDuration = millis;
	}

	@Override
	public void setLastPurgeCount(int count) {
		fLastPurgeCount = count;
	}

	@Override
	public int getLastPurgeCount() {
		return fLastPurgeCount;
	}

	@Override
	public void setLastPurgedKB(int count) {
		fLastPurgeKB = count;
	}

	@Override
	public int getLastPurgedKB() {
		return fLastPurgeKB;
	}

	@Override
	public void setPurgeStatus(String name) {
		fPurgeStatus = name;
	}

	@Override
	public String getPurgeStatus() {
		return fPurgeStatus;
	}

	@Override
	public void setLastPurgeException(String exception) {
		fLastPurgeException = exception;
	}

	@Override
	public String getLastPurgeException() {
		return fLastPurgeException;
	}

	@Override
	public int getReprocProfileId() {
		return fReprocProfileId;
	}

	@Override
	public void setReprocProfileId(int id) {
		fReprocProfileId = id;
	}

	@Override
	public String getReprocType() {
		return fReprocType;
	}

	@Override
	public void setReprocType(String type) {
		fReprocType = type;
	}

	@Override
	public int getReprocMaxId() {
		return fReprocMaxId;
	}

	@Override
	public void setReprocMaxId(int max) {
		fReprocMaxId = max;
	}

	@Override
	public void setUserMacros(String macros) {
		fUserMacros = macros;
	}

	@Override
	public String getUserMacros() {
		return fUserMacros;
	}

	@Override
	public boolean isNotifSourceAuditEnabled() {
		return fNotificationSourceAuditEnabled;
	}

	@Override
	public void setNotifSourceAuditEnabled(boolean enabled) {
		fNotificationSourceAuditEnabled = enabled;
	}

	@Override
	public boolean isProfileAuditingEnabled() {
		return fProfileAuditingEnabled;
	}

	@Override
	public void setProfileAuditingEnabled(boolean enabled) {
		fProfileAuditingEnabled = enabled;
	}

	@Override
	public String getNotifSourceRetentionWindow() {
		return fNotificationSourceRetentionWindow;
	}

	@Override
	public void setNotifSourceRetentionWindow(String window) {
		fNotificationSourceRetentionWindow = window;
	}

	@Override
	public String getProfileAuditRetentionWindow() {
		return fProfileAuditRetentionWindow;
	}

	@Override
	public void setProfileAuditRetentionWindow(String window) {
		fProfileAuditRetentionWindow = window;
	}

	@Override
	public boolean isExportAsEml() {
		return fExportAsEml;
	}

	@Override
	public void setExportAsEml(boolean exportAsEml) {
		fExportAsEml = exportAsEml;
	}

	@Override
	public boolean isUsageHistoryEnabled() {
		return this.fUsageHistoryEnabled;
	}

	@Override
	public void setUsageHistoryEnabled(boolean enabled) {
		this.fUsageHistoryEnabled = enabled;
	}
}
