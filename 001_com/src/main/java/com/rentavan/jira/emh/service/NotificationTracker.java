package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;

/**
 * Simple class to group specific items we need to track for creation of a notification:
 * the notification source audit entity and how many notifications were sent
 *
 */
public class NotificationTracker {
  
  /**
   * Starts at zero and only increases, one per call to incrementNotificationsSent.
   */
  private int notificationsSent;
  /**
   * Null until setNotificationSourceAuditEntity is called.
   */
  private JEMHNotificationSourceAuditEntity notificationSourceAuditEntity;

  public int getNotificationsSent() {
    return notificationsSent;
  }
  
  public void incrementNotificationsSent() {
    notificationsSent++;
  }
  
  public JEMHNotificationSourceAuditEntity getNotificationSourceAuditEntity() {
    return notificationSourceAuditEntity;
  }
  
  public void setNotificationSourceAuditEntity(
      JEMHNotificationSourceAuditEntity notificationSourceAuditEntity) {
    this.notificationSourceAuditEntity = notificationSourceAuditEntity;
  }

}
