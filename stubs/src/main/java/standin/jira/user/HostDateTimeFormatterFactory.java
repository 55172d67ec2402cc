/*
 * Stand-in host (stubs/): Jira's DateTimeFormatterFactory and its DateTimeFormatter: reads dates in the format of a style
 * (the application's date-time picker format), in the host's language and time zone or, for the logged-in user, in
 * theirs.
 */
package standin.jira.user;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeFormatterImpl;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class HostDateTimeFormatterFactory implements DateTimeFormatterFactory
{
	private final ApplicationProperties fApplicationProperties;
	private final HostUserPreferences fPreferences;
	private final JiraAuthenticationContext fAuthenticationContext;

	public HostDateTimeFormatterFactory(ApplicationProperties applicationProperties, HostUserPreferences preferences,
			JiraAuthenticationContext authenticationContext)
	{
		fApplicationProperties = applicationProperties;
		fPreferences = preferences;
		fAuthenticationContext = authenticationContext;
	}

	/** The host's formatter: its language and time zone, the complete date-time format. */
	@Override
	public DateTimeFormatter formatter()
	{
		return new Formatter(fPreferences.getLocaleFor(null), fPreferences.getTimeZoneFor(null), null);
	}

	private final class Formatter implements DateTimeFormatter, DateTimeFormatterImpl
	{
		private final Locale fLocale;
		private final TimeZone fTimeZone;
		private final DateTimeStyle fStyle;

		Formatter(Locale locale, TimeZone timeZone, DateTimeStyle style)
		{
			fLocale = locale;
			fTimeZone = timeZone;
			fStyle = style;
		}

		@Override
		public DateTimeFormatter forLoggedInUser()
		{
			return new Formatter(fPreferences.getLocaleFor(fAuthenticationContext.getLoggedInUser()),
					fPreferences.getTimeZoneFor(fAuthenticationContext.getLoggedInUser()), fStyle);
		}

		@Override
		public DateTimeFormatter withStyle(DateTimeStyle style)
		{
			return new Formatter(fLocale, fTimeZone, style);
		}

		@Override
		public Date parse(String text)
		{
			// In this stub, every style other than DATE_TIME_PICKER, null included, reads with the
			// complete date-time format; Jira instead gives each style its own format.
			String pattern = fApplicationProperties.getDefaultBackedString(
					fStyle == DateTimeStyle.DATE_TIME_PICKER ? APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT : APKeys.JIRA_LF_DATE_COMPLETE);
			SimpleDateFormat format = new SimpleDateFormat(pattern, fLocale);
			format.setTimeZone(fTimeZone);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date ret = text == null ? null : format.parse(text.trim(), position);
			if (ret == null || position.getIndex() != text.trim().length())
			{
				throw new IllegalArgumentException("Not a date in the format " + pattern + ": " + text);
			}
			return ret;
		}
	}
}
