/* Stand-in host (stubs/): Jira's TimeTrackingConfiguration: the working hours of a day and days of a week, from the application's settings (Jira's 8 and 5 unless set). */
package standin.jira.user;

import java.math.BigDecimal;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.config.properties.ApplicationProperties;

public class HostTimeTrackingConfiguration implements TimeTrackingConfiguration
{
	private final ApplicationProperties fApplicationProperties;

	public HostTimeTrackingConfiguration(ApplicationProperties applicationProperties)
	{
		fApplicationProperties = applicationProperties;
	}

	@Override
	public BigDecimal getHoursPerDay()
	{
		return new BigDecimal(fApplicationProperties.getDefaultBackedString("jira.timetracking.hours.per.day"));
	}

	@Override
	public BigDecimal getDaysPerWeek()
	{
		return new BigDecimal(fApplicationProperties.getDefaultBackedString("jira.timetracking.days.per.week"));
	}
}
