/* Stand-in host (stubs/): how the stand-in Jira reads dates from text and writes field values as text. */
package standin.jira.issue;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

final class Values
{
	/** The date forms read: Jira's default date and date-time picker forms, then the ISO and JQL forms. */
	private static final String[] DATE_FORMS = { "dd/MMM/yy h:mm a", "d/MMM/yy", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "dd/MM/yyyy" };

	private Values()
	{
	}

	/** The date the text holds in one of the known forms, or null when it holds none. */
	static Timestamp parseDate(String text)
	{
		if (text == null || text.trim().isEmpty())
		{
			return null;
		}
		for (String form : DATE_FORMS)
		{
			SimpleDateFormat format = new SimpleDateFormat(form, Locale.ENGLISH);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text.trim(), position);
			if (date != null && position.getIndex() == text.trim().length())
			{
				return new Timestamp(date.getTime());
			}
		}
		return null;
	}

	/** A field value as text: users by name, constants, options, labels, projects, versions and components by name, dates in ISO form, lists joined with commas. */
	static String text(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Collection)
		{
			return ((Collection<?>) value).isEmpty() ? null : ((Collection<?>) value).stream().map(Values::text).collect(Collectors.joining(","));
		}
		if (value instanceof ApplicationUser)
		{
			return ((ApplicationUser) value).getName();
		}
		if (value instanceof IssueConstant)
		{
			return ((IssueConstant) value).getName();
		}
		if (value instanceof Option)
		{
			return ((Option) value).getValue();
		}
		if (value instanceof Label)
		{
			return ((Label) value).getLabel();
		}
		if (value instanceof Project)
		{
			return ((Project) value).getKey();
		}
		if (value instanceof Version)
		{
			return ((Version) value).getName();
		}
		if (value instanceof ProjectComponent)
		{
			return ((ProjectComponent) value).getName();
		}
		if (value instanceof Date)
		{
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format((Date) value);
		}
		return String.valueOf(value);
	}
}
