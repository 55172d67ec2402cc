/* Host stand-in (stubs/): the scheduler's JobDetails; only the members this plug-in calls. */
package com.atlassian.scheduler.status;

public interface JobDetails
{
	com.atlassian.scheduler.config.JobRunnerKey getJobRunnerKey();
}
