/* Host stand-in (stubs/): Jira's DateTimeFormatter; only the members this plug-in calls. */
package com.atlassian.jira.datetime;

import java.util.Date;

public interface DateTimeFormatter
{
	DateTimeFormatter forLoggedInUser();

	DateTimeFormatter withStyle(DateTimeStyle style);

	/** Throws IllegalArgumentException for text that is not in this formatter's style. */
	Date parse(String text);
}
