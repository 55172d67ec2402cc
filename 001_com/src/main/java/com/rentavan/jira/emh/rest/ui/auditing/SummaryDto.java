/*
 * Holds one project's summary: counts, the key and preformatted time of the latest issue for each
 * kind of count, and four lists of breakdown beans. The time fields are strings, so callers format
 * times first with the static formatDateTime helpers. The helpers use the date-time picker pattern
 * from the application properties. The Timestamp overload turns null into null and passes anything
 * else to the long overload.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.component.ComponentAccessor;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SummaryDto
{
	private long projectId;

	/**
	 * Each group below pairs a latest issue key and its formatted time string with a running
	 * total.
	 */
	private String lastIssueCreatedIssueKey;
	private String lastIssueCreatedIssueTime;
	private long issueCreatedTotal;

	private String lastIssueUpdatedIssueKey;
	private String lastIssueUpdatedIssueTime;
	private long issueUpdatedTotal;

	private String lastHintIssueKey;
	private String lastHintSentTime;
	private long hints;

	private String lastRenderFailIssueKey;
	private String lastRenderFailIssueTime;
	private long renderFailures;
	
	private long notificationTotal;

	/**
	 * These lists start empty rather than null, so getters return an empty list until a setter
	 * replaces it. A setter stores the list it is given, including null.
	 */
	private List<NotificationTypeBean> notificationTypes = new ArrayList<NotificationTypeBean>();
	private List<EventTypeBean> eventTypes = new ArrayList<EventTypeBean>();
	private List<IssueTypeBean> issueTypes = new ArrayList<IssueTypeBean>();
	private List<TopSenderBean> topSenders = new ArrayList<TopSenderBean>();

	public long getProjectId()
	{
		return projectId;
	}

	public void setProjectId(long id)
	{
		this.projectId = id;
	}

	public void setIssueCreatedTotal(long count)
	{
		this.issueCreatedTotal = count;

	}

	public long getIssueCreatedTotal()
	{
		return issueCreatedTotal;
	}

	public void setIssueUpdatedTotal(long count)
	{
		this.issueUpdatedTotal = count;
	}

	public long getIssueUpdatedTotal()
	{
		return issueUpdatedTotal;
	}

	public void setNotificationTotal(long count)
	{
		this.notificationTotal = count;

	}

	public long getNotificationTotal()
	{
		return notificationTotal;
	}

	public long getHints()
	{
		return hints;
	}

	public void setHints(long hints)
	{
		this.hints = hints;
	}

	public long getRenderFailures()
	{
		return renderFailures;
	}

	public void setRenderFailures(long failures)
	{
		this.renderFailures = failures;
	}

	public List<NotificationTypeBean> getNotificationTypes()
	{
		return notificationTypes;
	}

	public void setNotificationTypes(List<NotificationTypeBean> list)
	{
		this.notificationTypes = list;
	}

	public List<EventTypeBean> getEventTypes()
	{
		return eventTypes;
	}

	public void setEventTypes(List<EventTypeBean> list)
	{
		this.eventTypes = list;
	}

	public List<IssueTypeBean> getIssueTypes()
	{
		return issueTypes;
	}

	public void setIssueTypes(List<IssueTypeBean> list)
	{
		this.issueTypes = list;
	}

	public List<TopSenderBean> getTopSenders()
	{
		return topSenders;
	}

	public void setTopSenders(List<TopSenderBean> list)
	{
		this.topSenders = list;
	}
	
	public String getLastIssueCreatedIssueKey()
	{
		return lastIssueCreatedIssueKey;
	}

	public void setLastIssueCreatedIssueKey(String lastIssueCreatedIssueKey)
	{
		this.lastIssueCreatedIssueKey = lastIssueCreatedIssueKey;
	}

	public String getLastIssueCreatedIssueTime()
	{
		return lastIssueCreatedIssueTime;
	}

	public void setLastIssueCreatedIssueTime(String lastIssueCreatedIssueTime)
	{
		this.lastIssueCreatedIssueTime = lastIssueCreatedIssueTime;
	}

	public String getLastIssueUpdatedIssueKey()
	{
		return lastIssueUpdatedIssueKey;
	}

	public void setLastIssueUpdatedIssueKey(String lastIssueUpdatedIssueKey)
	{
		this.lastIssueUpdatedIssueKey = lastIssueUpdatedIssueKey;
	}

	public String getLastIssueUpdatedIssueTime()
	{
		return lastIssueUpdatedIssueTime;
	}

	public void setLastIssueUpdatedIssueTime(String lastIssueUpdatedIssueTime)
	{
		this.lastIssueUpdatedIssueTime = lastIssueUpdatedIssueTime;
	}

	public String getLastHintIssueKey()
	{
		return lastHintIssueKey;
	}

	public void setLastHintIssueKey(String lastHintIssueKey)
	{
		this.lastHintIssueKey = lastHintIssueKey;
	}

	public String getLastHintSentTime()
	{
		return lastHintSentTime;
	}

	public void setLastHintSentTime(String lastSent)
	{
		this.lastHintSentTime = lastSent;
	}

	public String getLastRenderFailIssueKey()
	{
		return lastRenderFailIssueKey;
	}

	public void setLastRenderFailIssueKey(String lastRenderFailIssueKey)
	{
		this.lastRenderFailIssueKey = lastRenderFailIssueKey;
	}

	public String getLastRenderFailIssueTime()
	{
		return lastRenderFailIssueTime;
	}

	public void setLastRenderFailIssueTime(String lastRenderFailIssueTime)
	{
		this.lastRenderFailIssueTime = lastRenderFailIssueTime;
	}
	
	/**
	 * A null Timestamp returns null instead of throwing, so an absent time stays absent in the
	 * DTO.
	 */
	public static String formatDateTime(Timestamp givenTime)
	{
		if(givenTime != null)
		{
			return formatDateTime(givenTime.getTime());
		}
		return null;
	}
	
	/**
	 * The pattern is read from application properties on every call, so a change to the setting
	 * applies to the next call. A new SimpleDateFormat is built each time because that class is
	 * not safe to share between threads. Formatting uses the JVM default time zone, so 0 shows the
	 * epoch instant in that zone.
	 */
	public static String formatDateTime(long givenTime)
	{
		String format = ComponentAccessor.getApplicationProperties().getDefaultBackedText("jira.date.time.picker.java.format");
		return new SimpleDateFormat(format).format(new Date(givenTime));
	}
}
