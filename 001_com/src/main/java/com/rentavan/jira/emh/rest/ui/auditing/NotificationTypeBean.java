/*
 * Turns one notification type and its map of summary values into a row holding the enum constant's
 * name, a count and the time it was last seen.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.rentavan.jira.emh.api.IJEMHDataTypes;

import java.util.Map;

/**
 * One notification type row in a summary. The values map gives "count" (Long), "lastSeenMillis"
 * (Long) and "lastSeenFormatted" (String); a missing entry leaves its field at 0 or null.
 */
public class NotificationTypeBean
{
	private String type;
	private long count;
	private long lastSeenMillis;
	private String lastSeenFormatted;

	public NotificationTypeBean(IJEMHDataTypes.NOTIFICATION_TYPE type, Map<String, Object> values)
	{
		this.type = type.name();
		Object countValue = values.get("count");
		// The instanceof Number check accepts any numeric type, so an Integer 5 becomes 5L; a
		// missing or non-numeric value leaves count at 0.
		if(countValue instanceof Number)
		{
			this.count = ((Number) countValue).longValue();
		}
		Object lastSeenValue = values.get("lastSeenMillis");
		if(lastSeenValue instanceof Number)
		{
			this.lastSeenMillis = ((Number) lastSeenValue).longValue();
		}
		Object formattedValue = values.get("lastSeenFormatted");
		// Any non-null value is kept as its toString text, so the formatted time need not arrive
		// as a String.
		if(formattedValue != null)
		{
			this.lastSeenFormatted = formattedValue.toString();
		}
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getCount()
	{
		return count;
	}

	public void setCount(long count)
	{
		this.count = count;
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
