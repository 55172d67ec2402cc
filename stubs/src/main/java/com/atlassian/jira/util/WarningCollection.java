/* Host stand-in (stubs/): Jira's WarningCollection, the warnings of a validation; only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collection;

public interface WarningCollection
{
	Collection<String> getWarnings();

	boolean hasAnyWarnings();
}
