package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.event.type.EventType;

/**
 * One issue event type row in a summary, with the time it was last seen.
 */
public class EventTypeBean
{
	private Long id;
	private String name;
	private long lastSeenMillis;
	private String lastSeenFormatted;

	public EventTypeBean(EventType eventType, long lastSeenMillis)
	{
		this.id = eventType.getId();
		this.name = eventType.getName();
		this.lastSeenMillis = lastSeenMillis;
		// Zero or negative millis means never seen, so lastSeenFormatted stays null.
		if(lastSeenMillis > 0)
		{
			this.lastSeenFormatted = SummaryDto.formatDateTime(lastSeenMillis);
		}
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getLastSeenMillis()
	{
		return lastSeenMillis;
	}

	public void setLastSeenMillis(long lastSeenMillis)
	{
		this.lastSeenMillis = lastSeenMillis;
	}

	public String getLastSeenFormatted()
	{
		return lastSeenFormatted;
	}

	public void setLastSeenFormatted(String lastSeenFormatted)
	{
		this.lastSeenFormatted = lastSeenFormatted;
	}
}
