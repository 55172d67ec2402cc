/*
 * Converts a stored notification source audit entity into the REST bean shown in the UI, turning
 * raw ids and enum names into readable labels. getBeanfrom copies the plain fields and formats the
 * creation time through EMHDateUtils. It then picks a source label from the stored type name and
 * converts each recipient entity into a recipient bean. Two private helpers supply the labels:
 * issue event names are looked up through Jira's event type manager, and user event names come
 * from a fixed set of numeric ids.
 */
package com.rentavan.jira.emh.rest.ui.factory;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.rest.ui.model.NotificationRecipientBean;
import com.rentavan.jira.emh.rest.ui.model.NotificationSourceAuditEventBean;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationRecipientEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationSourceAuditEventBeanFactory implements NotificationSourceAuditEventBeanFactory {

    /**
     * Jira's event type registry, used only to name issue events.
     */
    private final EventTypeManager fEventTypeManager;

    @Autowired
    public DefaultNotificationSourceAuditEventBeanFactory(EventTypeManager eventTypeManager) {
        fEventTypeManager = eventTypeManager;
    }

    @Override
    public NotificationSourceAuditEventBean getBeanfrom(JEMHNotificationSourceAuditEntity entity) {
        // A null entity yields a null bean rather than an exception.
        NotificationSourceAuditEventBean bean = null;
        if (entity != null) {
            bean = new NotificationSourceAuditEventBean();
            bean.setCommentPresent(entity.isComment());
            // When the entity has no creation time, the current time is formatted instead, so the
            // field shows when the bean was built.
            bean.setCreated(entity.getCreated() != null ? EMHDateUtils.formatForUserLocale(entity.getCreated())
                    : EMHDateUtils.formatForUserLocale(System.currentTimeMillis()));
            bean.setIssueKey(entity.getIssueKey());
            bean.setProjectKey(entity.getProjectKey());
            bean.setId(entity.getID());
            bean.setUserKey(entity.getEventUserKey());

            final String sourceType = entity.getType();
            // With no stored type the source label stays unset. A name that matches no enum
            // constant makes valueOf throw, and the catch below turns that into "Unknown Source".
            // A constant other than the four handled here also leaves the label unset.
            if (sourceType != null) {
                try {
                    IJEMHDataTypes.NotificationSourceType type = IJEMHDataTypes.NotificationSourceType.valueOf(sourceType);
                    if (type.equals(IJEMHDataTypes.NotificationSourceType.ISSUE_EVENT)) {
                        // Issue events are stored by numeric event type id, so the label reads,
                        // for example, "Issue Event: " followed by that type's name.
                        final String issueEventName = getIssueEventNameFromId(entity.getIssueEventTypeId());
                        bean.setSourceType("Issue Event: " + issueEventName);
                    } else if (type.equals(IJEMHDataTypes.NotificationSourceType.AD_HOC)) {
                        bean.setSourceType("Ad-Hoc Notification");
                    } else if (type.equals(IJEMHDataTypes.NotificationSourceType.POST_FUNCTION)) {
                        bean.setSourceType("Post Function Notification");
                    } else if (type.equals(IJEMHDataTypes.NotificationSourceType.USER_EVENT)) {
                        bean.setSourceType(getFriendlyUserEventSourceNameFromEventId(entity.getUserEventTypeId()));
                    }
                } catch (IllegalArgumentException e) {
                    bean.setSourceType("Unknown Source");
                }
            }
            final JEMHNotificationRecipientEntity[] notificationRecipients = entity.getNotificationRecipients();
            final List<NotificationRecipientBean> notificationRecipientBeans = new ArrayList<>();
            // A null recipient array still puts an empty array on the bean, never null.
            if (notificationRecipients != null) {
                for (JEMHNotificationRecipientEntity notificationRecipient : notificationRecipients) {
                    NotificationRecipientBean notificationRecipientBean = NotificationRecipientBean.forEntity(notificationRecipient);
                    notificationRecipientBeans.add(notificationRecipientBean);
                }
            }
            bean.setNotificationRecipients(notificationRecipientBeans.toArray(new NotificationRecipientBean[]{}));
        }
        return bean;
    }

    /**
     * Maps ids 0 to 4 to fixed names; any other id, for example 7, gives "User event: unknown".
     * The prefix is added in every case.
     */
    private String getFriendlyUserEventSourceNameFromEventId(int userEventTypeId) {
        String eventName = "unknown";
        switch (userEventTypeId) {
            case 0:
                eventName = "User signup";
                break;
            case 1:
                eventName = "User created";
                break;
            case 2:
                eventName = "Forgotten password";
                break;
            case 3:
                eventName = "Forgotten username";
                break;
            case 4:
                eventName = "User cannot change password";
                break;
        }
        return "User event: " + eventName;
    }

    /**
     * Returns the event type's name. If the lookup throws IllegalArgumentException, the fixed text
     * is returned, so the label reads "Issue Event: Event type not found".
     */
    private String getIssueEventNameFromId(long eventId) {
        try {
            EventType matchingEventType = fEventTypeManager.getEventType(eventId);
            return matchingEventType.getName();
        } catch (IllegalArgumentException e) {
            return "Event type not found";
        }
    }
}
