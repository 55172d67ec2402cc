/* Host stand-in (stubs/): Jira's TimeTrackingConfiguration; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import java.math.BigDecimal;

public interface TimeTrackingConfiguration
{
	BigDecimal getHoursPerDay();

	BigDecimal getDaysPerWeek();
}
