/* Host stand-in (stubs/): the scheduler's RunMode; only the members this plug-in calls. */
package com.atlassian.scheduler.config;

public enum RunMode
{
	RUN_ONCE_PER_CLUSTER
}
