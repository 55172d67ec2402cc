/* Host stand-in (stubs/): the scheduler's SchedulerService; only the members this plug-in calls. */
package com.atlassian.scheduler;

public interface SchedulerService
{
	void registerJobRunner(com.atlassian.scheduler.config.JobRunnerKey jobRunnerKey, JobRunner jobRunner);

	void unregisterJobRunner(com.atlassian.scheduler.config.JobRunnerKey jobRunnerKey);

	void scheduleJob(com.atlassian.scheduler.config.JobId jobId, com.atlassian.scheduler.config.JobConfig jobConfig) throws SchedulerServiceException;

	void unscheduleJob(com.atlassian.scheduler.config.JobId jobId);

	com.atlassian.scheduler.status.JobDetails getJobDetails(com.atlassian.scheduler.config.JobId jobId);
}
