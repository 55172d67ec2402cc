/*
 * Contract for turning a notification source audit entity into its REST bean.
 */
package com.rentavan.jira.emh.rest.ui.factory;

import com.rentavan.jira.emh.rest.ui.model.NotificationSourceAuditEventBean;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;

public interface NotificationSourceAuditEventBeanFactory {

    NotificationSourceAuditEventBean getBeanfrom(JEMHNotificationSourceAuditEntity entity);
}
