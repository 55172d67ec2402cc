/* Host stand-in (stubs/): the Atlassian platform's DateUtils (time tracking durations); only the members this plug-in calls. */
package com.atlassian.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils
{
	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;

	private static final Pattern TOKEN = Pattern.compile("(\\d+)\\s*([wdhms]?)");

	private DateUtils()
	{
	}

	/**
	 * The seconds in a duration such as "1w 2d 3h 30m" (weeks, days, hours, minutes, seconds; a
	 * number with no unit counts as minutes).
	 */
	public static long getDuration(String duration) throws InvalidDurationException
	{
		if (duration == null || duration.trim().isEmpty())
		{
			throw new InvalidDurationException("No duration given");
		}
		String text = duration.trim().toLowerCase();
		Matcher m = TOKEN.matcher(text);
		long seconds = 0;
		int end = 0;
		while (m.find())
		{
			if (!text.substring(end, m.start()).trim().isEmpty())
			{
				throw new InvalidDurationException("Invalid duration: " + duration);
			}
			long amount = Long.parseLong(m.group(1));
			switch (m.group(2))
			{
				case "w":
					seconds += amount * WEEK;
					break;
				case "d":
					seconds += amount * DAY;
					break;
				case "h":
					seconds += amount * HOUR;
					break;
				case "s":
					seconds += amount;
					break;
				default:
					seconds += amount * MINUTE;
			}
			end = m.end();
		}
		if (end == 0 || !text.substring(end).trim().isEmpty())
		{
			throw new InvalidDurationException("Invalid duration: " + duration);
		}
		return seconds;
	}

	/** A duration in seconds written as "1w 2d 3h 30m"; "0m" for none. */
	public static String getDurationString(long seconds)
	{
		StringBuilder sb = new StringBuilder();
		long rest = seconds;
		long[] sizes = { WEEK, DAY, HOUR, MINUTE };
		String[] units = { "w", "d", "h", "m" };
		for (int i = 0; i < sizes.length; i++)
		{
			long amount = rest / sizes[i];
			rest %= sizes[i];
			if (amount > 0)
			{
				sb.append(sb.length() > 0 ? " " : "").append(amount).append(units[i]);
			}
		}
		return sb.length() > 0 ? sb.toString() : "0m";
	}
}
