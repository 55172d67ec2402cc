/* Host stand-in (stubs/): the scheduler's JobRunnerRequest; only the members this plug-in calls. */
package com.atlassian.scheduler;

public interface JobRunnerRequest
{
	com.atlassian.scheduler.config.JobId getJobId();
}
