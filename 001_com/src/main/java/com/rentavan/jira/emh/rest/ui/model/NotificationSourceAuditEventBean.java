/*
 * Turns one stored notification audit entity into a flat bean for REST output: user, project and
 * issue keys, a comment flag, a display date, the entity id, source type, event type id and an
 * array of recipient beans. The entity constructor does the whole conversion at once; the no-arg
 * constructor and setters let a caller build or adjust a bean field by field instead.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationRecipientEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A bean class containing JEMH notification audit data. These are designed to
 * be exported wash REST endpoints/JSON serialisation.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationSourceAuditEventBean {

    private String userKey;
    private String projectKey;
    private String issueKey;
    private boolean isCommentPresent;
    /**
     * Kept as a formatted string rather than a timestamp, so the date is already rendered for the
     * user's locale when the bean is serialised.
     */
    private String created;
    private long id;
    private String sourceType;
    private long sourceTypeId;
    private int recipientCount;
    private NotificationRecipientBean[] notificationRecipients;

    public NotificationSourceAuditEventBean() {
    }

    /**
     * Needs a non-null entity whose getNotificationRecipients returns a non-null array, since both
     * are dereferenced without checks.
     */
    public NotificationSourceAuditEventBean(JEMHNotificationSourceAuditEntity entity) {
        this.userKey = entity.getEventUserKey();
        this.projectKey = entity.getProjectKey();
        this.issueKey = entity.getIssueKey();
        this.isCommentPresent = entity.isComment();
        // Falls back to the current time when the entity has no created value, so created is
        // always set after this constructor: an entity with a stored time shows that time, one
        // without shows the moment this bean was built.
        this.created = entity.getCreated() != null ? EMHDateUtils.formatForUserLocale(entity.getCreated())
                : EMHDateUtils.formatForUserLocale(System.currentTimeMillis());
        this.id = entity.getID();
        this.sourceType = entity.getType();
        this.sourceTypeId = entity.getIssueEventTypeId();
        JEMHNotificationRecipientEntity[] recips = entity.getNotificationRecipients();
        // The result array matches the entity array in length and order, so recipient i here is
        // recipient i of the entity; zero recipients give an empty array, not null.
        NotificationRecipientBean[] ret = new NotificationRecipientBean[recips.length];
        // Builds each bean from the two fields directly, giving the same pair that
        // NotificationRecipientBean.forEntity produces for that entity.
        for (int i = 0; i < recips.length; ++i) {
            String transportKey = recips[i].getTransportKey();
            String recipient = recips[i].getRecipient();
            NotificationRecipientBean notificationRecipientBean = new NotificationRecipientBean(transportKey, recipient);
            ret[i] = notificationRecipientBean;
        }
        this.notificationRecipients = ret;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public boolean isCommentPresent() {
        return isCommentPresent;
    }

    public void setCommentPresent(boolean commentPresent) {
        isCommentPresent = commentPresent;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public long getSourceTypeId() {
        return this.sourceTypeId;
    }

    public void setSourceTypeId(long id) {
        this.sourceTypeId = id;
    }

    public int getRecipientCount() {
        return recipientCount;
    }

    public void setRecipientCount(int recipientCount) {
        this.recipientCount = recipientCount;
    }

    public NotificationRecipientBean[] getNotificationRecipients() {
        return notificationRecipients;
    }

    public void setNotificationRecipients(NotificationRecipientBean[] notificationRecipients) {
        this.notificationRecipients = notificationRecipients;
    }
}
