/*
 * One row of sender statistics: the sender address, a count, the latest issue, and the last-seen
 * time both as epoch millis and as a string formatted by SummaryDto.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

public class TopSenderBean
{
	private String senderAddress;
	private long lastSeenMillis;
	private String lastSeenFormatted;
	private String lastSeenIssue;
	private long count;

	/**
	 * Leaves the strings null and the numbers zero.
	 */
	public TopSenderBean()
	{

	}

	public TopSenderBean(String senderAddress, long lastSeenMillis, String lastSeenIssue, long count)
	{
		this.senderAddress = senderAddress;
		this.lastSeenMillis = lastSeenMillis;
		// A zero or negative time leaves the formatted string null, so 0 never shows up as the
		// 1970 epoch.
		if(lastSeenMillis > 0)
		{
			this.lastSeenFormatted = SummaryDto.formatDateTime(lastSeenMillis);
		}
		this.lastSeenIssue = lastSeenIssue;
		this.count = count;
	}

	public long getLastSeenMillis()
	{
		return lastSeenMillis;
	}

	/**
	 * This does not update lastSeenFormatted, so the two fields can drift apart unless both
	 * setters are called.
	 */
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

	public String getLastSeenIssue()
	{
		return lastSeenIssue;
	}

	public void setLastSeenIssue(String lastSeenIssue)
	{
		this.lastSeenIssue = lastSeenIssue;
	}

	public long getCount()
	{
		return count;
	}

	public void setCount(long count)
	{
		this.count = count;
	}

	public String getSenderAddress()
	{
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress)
	{
		this.senderAddress = senderAddress;
	}
}
