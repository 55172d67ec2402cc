/* Host stand-in (stubs/): Jira's JiraDurationUtils; only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.atlassian.core.util.InvalidDurationException;

public class JiraDurationUtils
{
	/**
	 * This stub stores the application properties but never reads them, whereas Jira's class uses
	 * them to choose the configured time tracking display format.
	 */
	private final com.atlassian.jira.config.properties.ApplicationProperties fApplicationProperties;
	private final com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration fTimeTrackingConfiguration;

	/**
	 * The authentication context, event publisher and bean factory are ignored, so parsing and
	 * formatting never follow the user's language here, as they do in Jira.
	 */
	public JiraDurationUtils(com.atlassian.jira.config.properties.ApplicationProperties applicationProperties,
			com.atlassian.jira.security.JiraAuthenticationContext authenticationContext,
			com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration timeTrackingConfiguration, com.atlassian.event.api.EventPublisher eventPublisher,
			I18nHelper.BeanFactory beanFactory)
	{
		fApplicationProperties = applicationProperties;
		fTimeTrackingConfiguration = timeTrackingConfiguration;
	}

	/** A duration such as "1w 2d 3h 30m" (a bare number is minutes) in seconds; days and weeks follow the time tracking settings (8 hours, 5 days when unset). */
	public Long parseDuration(String duration, Locale locale) throws InvalidDurationException
	{
		if (duration == null || duration.trim().isEmpty())
		{
			throw new InvalidDurationException("No duration given");
		}
		String text = duration.trim().toLowerCase(locale);
		if (text.matches("\\d+"))
		{
			return Long.parseLong(text) * 60;
		}
		double hoursPerDay = fTimeTrackingConfiguration != null && fTimeTrackingConfiguration.getHoursPerDay() != null ? fTimeTrackingConfiguration.getHoursPerDay().doubleValue() : 8;
		double daysPerWeek = fTimeTrackingConfiguration != null && fTimeTrackingConfiguration.getDaysPerWeek() != null ? fTimeTrackingConfiguration.getDaysPerWeek().doubleValue() : 5;
		Matcher part = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm])").matcher(text);
		double seconds = 0;
		int end = 0;
		while (part.find())
		{
			if (!text.substring(end, part.start()).trim().isEmpty())
			{
				throw new InvalidDurationException("Invalid duration: " + duration);
			}
			double amount = Double.parseDouble(part.group(1));
			switch (part.group(2))
			{
				case "w":
					seconds += amount * daysPerWeek * hoursPerDay * 3600;
					break;
				case "d":
					seconds += amount * hoursPerDay * 3600;
					break;
				case "h":
					seconds += amount * 3600;
					break;
				default:
					seconds += amount * 60;
			}
			end = part.end();
		}
		if (end == 0 || !text.substring(end).trim().isEmpty())
		{
			throw new InvalidDurationException("Invalid duration: " + duration);
		}
		return Math.round(seconds);
	}

	/** A duration in seconds as text such as "1 week, 2 days, 3 hours, 30 minutes"; days and weeks follow the time tracking settings as in parseDuration. */
	public String getFormattedDuration(Long duration)
	{
		if (duration == null)
		{
			return "";
		}
		double hoursPerDay = fTimeTrackingConfiguration != null && fTimeTrackingConfiguration.getHoursPerDay() != null ? fTimeTrackingConfiguration.getHoursPerDay().doubleValue() : 8;
		double daysPerWeek = fTimeTrackingConfiguration != null && fTimeTrackingConfiguration.getDaysPerWeek() != null ? fTimeTrackingConfiguration.getDaysPerWeek().doubleValue() : 5;
		long[] unitMinutes = { Math.round(daysPerWeek * hoursPerDay * 60), Math.round(hoursPerDay * 60), 60, 1 };
		// The unit names are always these English words in this stub, whatever the locale or
		// configured format.
		String[] unitNames = { "week", "day", "hour", "minute" };
		long minutes = duration / 60;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < unitMinutes.length; i++)
		{
			long count = minutes / unitMinutes[i];
			minutes %= unitMinutes[i];
			if (count > 0)
			{
				text.append(text.length() > 0 ? ", " : "").append(count).append(' ').append(unitNames[i]).append(count != 1 ? "s" : "");
			}
		}
		return text.length() > 0 ? text.toString() : "0 minutes";
	}
}
