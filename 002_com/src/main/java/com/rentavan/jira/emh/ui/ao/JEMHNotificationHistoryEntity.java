/*
 * Declares one row of notification history: subject, addressees, issue, project, optional comment
 * and event ids, direction and transport type, sender, assignee and event initiator. Unlike the
 * other entities here, it extends Entity directly and so has no lifecycle interface.
 */
package com.rentavan.jira.emh.ui.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for saving the notification history
 * (enabled per project listener configuration)
 *
 */
@Table("NOTIFICATION_HIST")
public interface JEMHNotificationHistoryEntity extends Entity
{
	/**
	 * Enum columns store a value taken from the constant, so renaming or reordering these
	 * constants can change how existing rows read back.
	 */
	public enum NotificationDirection
	{
		outbound,
		inbound
	}

	public enum TransportType
	{
	    email,
	    sms
	}

    @StringLength(StringLength.UNLIMITED)
    public String getSubject();
    public void setSubject(String subject);

    @StringLength(StringLength.UNLIMITED)
	public void setJiraAddresseeUsers(String addressees);
    public String getJiraAddresseeUsers();

    @StringLength(StringLength.UNLIMITED)
    public void setNonJiraAddressees(String addressees);
    public String getNonJiraAddressees();

	public Date getDate();
	public void setDate(Date date);

	public void setIssueKey(String issueKey);
    public String getIssueKey();

    public void setProject(String project);
    public String getProject();

	/**
	 * Boxed Long and Integer columns can hold null, so a row may lack a comment, an event or an
	 * audit value.
	 */
	public void setComment(Long comment);
    public Long getComment();

    public void setEvent(Long event);
    public Long getEvent();

    public void setDirection(NotificationDirection direction);
    public NotificationDirection getDirection();

    public void setTransportType(TransportType transportType);
    public TransportType getTransportType();

    public void setAudit(Integer audit);
    public Integer getAudit();

    public void setFrom(String from);
    public String getFrom();

    public void setAssignee(String assignee);
    public String getAssignee();

    public void setEventInitiator(String eventInitiator);
    public String getEventInitiator();
}
