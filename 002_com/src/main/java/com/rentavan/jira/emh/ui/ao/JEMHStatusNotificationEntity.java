/*
 * Maps a status notification configuration: template set ID, schedule, format, context user key,
 * history window, project whitelist, addressee whitelist and blacklist patterns, opt-out users,
 * resolved statuses, custom JQL and two custom-field flags. The flush columns, lastNotification
 * and lastSendDetail record sending progress and results: when a flush started, how many messages
 * were sent or failed, its error and its status.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("STATUS_NTFYCNF")
public interface JEMHStatusNotificationEntity extends JEMHEntity {

    /**
     * schedule and notificationFormat are plain String columns, so any conversion to or from these
     * enums happens in calling code.
     */
    public static enum Schedule {
        off, daily, weekly, monthly
    }

    public static enum NotificationFormat {
        text, html
    }

    /**
     * A plain int ID rather than a reference to JEMHTemplateSetEntity, so no foreign key ties this
     * row to the templateset table.
     */
    public void setTemplateSetId(int templateSetId);

    public int getTemplateSetId();

    public void setSchedule(String schedule);

    public String getSchedule();

    @StringLength(StringLength.UNLIMITED)
    public void setWhitelistedProjects(String whitelistedProjects);

    public String getWhitelistedProjects();

    public void setContextUser(String userKey);

    public String getContextUser();

    public void setHistoryWindow(int historyWindow);

    public int getHistoryWindow();

    public void setNotificationFormat(String notificationFormat);

    public String getNotificationFormat();

    @StringLength(StringLength.UNLIMITED)
    public void setResolvedStatuses(String statuses);

    public String getResolvedStatuses();

    @StringLength(StringLength.UNLIMITED)
    public void setOptOutUsers(String optOutUsers);

    public String getOptOutUsers();

    /**
     * Each pattern list is stored as one unbounded string.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setWhitelistAddresseeRegexps(String whitelistAddresseeIfMatches);

    public String getWhitelistAddresseeRegexps();

    @StringLength(StringLength.UNLIMITED)
    public void setBlacklistAddresseeRegexps(String blacklistAddresseeIfMatches);

    public String getBlacklistAddresseeRegexps();

    @StringLength(StringLength.UNLIMITED)
    public void setCustomJql(String customJql);

    public String getCustomJql();

    public boolean isUseJiraUserCustomFields();

    public void setUseJiraUserCustomFields(boolean useJiraUserCustomFields);

    public boolean isUseEmailOnlyCustomFields();

    public void setUseEmailOnlyCustomFields(boolean useEmailOnlyCustomFields);

    /**
     * Sent and failed counts are kept as separate int columns beside the java.sql.Timestamp flush
     * start.
     */
    public Timestamp getFlushStarted();

    public void setFlushStarted(Timestamp start);

    public int getFlushMessagesSent();

    public void setFlushMessagesSent(int count);

    public int getFlushMessagesFails();

    public void setFlushMessagesFails(int count);

    public String getFlushError();

    public void setFlushError(String error);

    public String getFlushStatus();

    public void setFlushStatus(String status);

    public Timestamp getLastNotification();

    public void setLastNotification(Timestamp lastNoti);
    
    @StringLength(StringLength.UNLIMITED)   
    public String getLastSendDetail();
    
    public void setLastSendDetail(String value);
    
}
