package com.rentavan.jira.emh.service.listener;

import com.atlassian.jira.event.issue.IssueEvent;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.service.NotificationTracker;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;

import java.util.Set;

/**
 * This interface provides a method to integrate handling of the notifications from the listener core.
 *
 */
public interface INotificationHandler {


    /**
     * The name of the handler
     *
     * @return
     */
    String getName();

    /**
     * The logic for handling the notification
     */
    void handleNotification(IssueEvent issueEvent, JEMHLsnConfigEntity config, JEMHLsnProjMapping mapping,
            NotificationHistoryIssueTabBean nhistItemTrackerBean, Set<Long> notifiedIssueIds, NotificationTracker nTracker);
}
