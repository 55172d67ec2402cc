/*
 * Active Objects column definitions for one audit configuration record, each pair of accessors
 * mapping to one stored column. The record holds send success and failure counters, feature on/off
 * flags, retention windows kept as plain strings, a purge schedule given as an hour and minute,
 * the timing, size, count, status and exception text of the last purge, reprocessing progress, and
 * user macros. RetentionSettings gives fixed short codes for retention periods.
 */
package com.rentavan.jira.emh.api.ao;

import java.sql.Timestamp;

import net.java.ao.schema.StringLength;

public interface IJEMHAuditConfigEntityDef
{
    /**
     * Fixed retention periods, from five minutes up to one year, plus HISTORIC_FOREVER. Each
     * period has a compact code made of a number and a unit letter (m, h, d or w), or "never".
     * Months are counted as whole weeks, so LAST_MONTH is 4w and LAST_YEAR is 52w.
     */
    static public enum RetentionSettings
    {
        FIVE_MINUTES("5m"),
        LAST_HOUR("1h"),
        LAST_SIX_HOUR("6h"),
        LAST_DAY("1d"),
        LAST_WEEK("1w"),
        LAST_MONTH("4w"),
        LAST_THREE_MONTHS("12w"),
        LAST_SIX_MONTHS("24w"),
        LAST_YEAR("52w"),
        HISTORIC_FOREVER("never");
        
        /**
         * The compact code read back through getSerialisationString. It is a separate field
         * because it differs from the constant's name(), for example "4w" versus LAST_MONTH.
         */
        private final String serialisationString;

        private RetentionSettings(String serialisationString) {
            this.serialisationString = serialisationString;
        }

        public String getSerialisationString() {
            return serialisationString;
        }
    }
    
    public long getSentSuccessCount();
    public void setSentSuccessCount(long sentSuccessCount);
    
    public long getSentFailureCount();
    public void setSentFailureCount(long sentFailureCount);
    
    public boolean getAuditingEnabled();
    public void setAuditingEnabled(boolean enabled);
    
    public String getHistoryRange();
    public void setHistoryRange(String historyRange);
    
    public int getResultLimit();
    public void setResultLimit(int resultLimit);
    
    public void setAutoDeleteRange(String autoDeleteRange);
    public String getAutoDeleteRange();
    
    public void setAutoPurgeSuccesses(boolean autoPurge);
    public boolean getAutoPurgeSuccesses();
    
    public int getPurgeHour();
    public void setPurgeHour(int hour);
    
    public int getPurgeMinute();
    public void setPurgeMinute(int minutes);
    
    public Timestamp getLastPurge();
    public void setLastPurge(Timestamp lp);
    
    public Timestamp getLastPurgeCompleted();
    public void setLastPurgeCompleted(Timestamp lpc);
    
    public int getLastPurgeDuration();
    public void setLastPurgeDuration(int duration);
    
    public void setLastPurgeCount(int lastPurgeCount);
    public int getLastPurgeCount();
    
    public void setLastPurgedKB(int lastPurgedKB);
    public int getLastPurgedKB();
    
    public void setPurgeStatus(String status);
    public String getPurgeStatus();
    
    /**
     * UNLIMITED lets the stored exception text run past the length of an ordinary string column.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setLastPurgeException(String exception);
    public String getLastPurgeException();
    
    public int getReprocProfileId();
    public void setReprocProfileId(int profileId);
    
    public String getReprocType();
    public void setReprocType(String type);
    
    public int getReprocMaxId();
    public void setReprocMaxId(int maxId);
    
    /**
     * UNLIMITED lets the macro text run past the length of an ordinary string column.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setUserMacros(String macros);
    public String getUserMacros();
    
    public void setNotifSourceRetentionWindow(String retentionWindow);
    public String getNotifSourceRetentionWindow();
    
    public void setProfileAuditRetentionWindow(String retentionWindow);
    public String getProfileAuditRetentionWindow();
    
    public boolean isNotifSourceAuditEnabled();
    public void setNotifSourceAuditEnabled(boolean isEnabled);
    
    public boolean isProfileAuditingEnabled();
    public void setProfileAuditingEnabled(boolean isEnabled);
    
    public boolean isExportAsEml();
    public void setExportAsEml(boolean isEnabled);
    
    public boolean isUsageHistoryEnabled();
    public void setUsageHistoryEnabled(boolean isEnabled);
}
