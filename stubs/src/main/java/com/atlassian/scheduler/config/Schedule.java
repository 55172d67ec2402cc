/* Host stand-in (stubs/): the scheduler's Schedule; only the members this plug-in calls. */
package com.atlassian.scheduler.config;

public final class Schedule
{
	private final long fIntervalMillis;
	private final java.util.Date fFirstRunTime;

	private Schedule(long intervalMillis, java.util.Date firstRunTime)
	{
		fIntervalMillis = intervalMillis;
		fFirstRunTime = firstRunTime;
	}

	/**
	 * Runs every intervalMillis from firstRunTime (now when null).
	 */
	public static Schedule forInterval(long intervalMillis, java.util.Date firstRunTime)
	{
		return new Schedule(intervalMillis, firstRunTime);
	}

	/**
	 * Runs once at runTime (now when null).
	 */
	public static Schedule runOnce(java.util.Date runTime)
	{
		return new Schedule(0, runTime);
	}

	/** Milliseconds between runs; 0 for a schedule that runs once. */
	public long getIntervalMillis()
	{
		return fIntervalMillis;
	}

	/** The first run time, or null for now. */
	public java.util.Date getFirstRunTime()
	{
		return fFirstRunTime;
	}

	@Override
	public String toString()
	{
		return "Schedule[interval=" + fIntervalMillis + ", firstRunTime=" + fFirstRunTime + "]";
	}
}
