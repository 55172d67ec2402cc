/* Host stand-in (stubs/): Jira's AggregateTimeTrackingCalculatorFactory; only the members this plug-in calls. */
package com.atlassian.jira.issue.util;

public interface AggregateTimeTrackingCalculatorFactory
{
}
