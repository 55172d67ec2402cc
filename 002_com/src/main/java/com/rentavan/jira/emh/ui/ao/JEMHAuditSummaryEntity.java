/*
 * Keeps running audit totals for a project id, grouped by activity: issue creation, issue update,
 * hints, render failures and notifications. For most activities a row pairs the key of the last
 * issue involved, the time of that event and a cumulative count. An update therefore has to set
 * all three together to keep them consistent. The long totals come from primitive getters, so they
 * cannot hold null. The unlimited string columns hold notification, event and issue type and top
 * sender texts, in whatever format the code that writes them chooses.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("audit_summary")
public interface JEMHAuditSummaryEntity extends JEMHEntity {
    /**
     * The project is stored as a numeric id here, whereas the blacklisting and audit project rows
     * use project strings.
     */
    public long getProjectId();

    // /CLOVER:OFF
    public void setProjectId(final long newProjectId);
    // /CLOVER:ON

    public String getLastIssueCreatedKey();

    // /CLOVER:OFF
    public void setLastIssueCreatedKey(final String newLastIssueCreatedKey);
    // /CLOVER:ON

    public Timestamp getLastIssueCreatedTime();

    // /CLOVER:OFF
    public void setLastIssueCreatedTime(final Timestamp newLastIssueCreatedTime);
    // /CLOVER:ON

    // /CLOVER:OFF
    public void setIssueCreatedTotal(final long newIssueCreatedTotal);
    // /CLOVER:ON

    public long getIssueCreatedTotal();

    /**
     * The update group mirrors the creation group: last key, last time and running total.
     */
    public String getLastIssueUpdateKey();

    // /CLOVER:OFF
    public void setLastIssueUpdateKey(final String newLastIssueUpdateKey);
    // /CLOVER:ON

    public Timestamp getLastIssueUpdateTime();

    // /CLOVER:OFF
    public void setLastIssueUpdateTime(final Timestamp newLastIssueUpdateTime);
    // /CLOVER:ON

    // /CLOVER:OFF
    public void setIssueUpdatedTotal(final long newIssueUpdatedTotal);
    // /CLOVER:ON

    public long getIssueUpdatedTotal();

    /**
     * Hints and render failures follow the same key, time and count pattern, while notifications
     * keep only a total.
     */
    public String getLastHintIssueKey();

    // /CLOVER:OFF
    public void setLastHintIssueKey(final String newLastHintIssueKey);
    // /CLOVER:ON

    public Timestamp getLastHintSent();

    // /CLOVER:OFF
    public void setLastHintSent(final Timestamp newLastHintSent);
    // /CLOVER:ON

    public long getHints();

    // /CLOVER:OFF
    public void setHints(final long newHints);
    // /CLOVER:ON

    public String getLastRendFailIssKey();

    // /CLOVER:OFF
    public void setLastRendFailIssKey(final String newLastRendFailIssKey);
    // /CLOVER:ON

    public Timestamp getLastRenderFailure();

    // /CLOVER:OFF
    public void setLastRenderFailure(final Timestamp newLastRenderFailure);
    // /CLOVER:ON

    public long getRenderFailures();

    // /CLOVER:OFF
    public void setRenderFailures(final long newRenderFailures);
    // /CLOVER:ON

    // /CLOVER:OFF
    public void setNotificationTotal(final long newNotificationTotal);
    // /CLOVER:ON

    public long getNotificationTotal();

    /**
     * Unlimited length means these texts are not cut to the default string column size as they
     * grow.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getNotificationTypes();

    // /CLOVER:OFF
    public void setNotificationTypes(final String newNotificationTypes);
    // /CLOVER:ON

    @StringLength(StringLength.UNLIMITED)
    public String getEventTypes();

    // /CLOVER:OFF
    public void setEventTypes(final String newEventTypes);
    // /CLOVER:ON

    @StringLength(StringLength.UNLIMITED)
    public String getIssueTypes();

    // /CLOVER:OFF
    public void setIssueTypes(final String newIssueType);
    // /CLOVER:ON

    @StringLength(StringLength.UNLIMITED)
    public String getTopSenders();

    // /CLOVER:OFF
    public void setTopSenders(final String topSenders);
    // /CLOVER:ON
}
