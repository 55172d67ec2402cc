/*
 * Pairs a transport key with a recipient string for one notification recipient; both values are
 * fixed at construction, since only getters are offered.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.ui.ao.JEMHNotificationRecipientEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A bean class containing JEMH notification recipient data. These are designed
 * to be exported wash REST endpoints/JSON serialisation.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationRecipientBean {

    private String transportKey;
    private String recipient;

    /**
     * Maps one stored recipient entity to a bean by reading its transport key and recipient; the
     * entity must be non-null.
     */
    public static NotificationRecipientBean forEntity(JEMHNotificationRecipientEntity entity) {
        return new NotificationRecipientBean(entity.getTransportKey(), entity.getRecipient());
    }

    public NotificationRecipientBean(String transportKey, String recipient) {
        this.transportKey = transportKey;
        this.recipient = recipient;
    }

    public String getTransportKey() {
        return transportKey;
    }

    public String getRecipient() {
        return recipient;
    }
}
