/* Host stand-in (stubs/): the scheduler's JobRunner; only the members this plug-in calls. */
package com.atlassian.scheduler;

public interface JobRunner
{
	JobRunnerResponse runJob(JobRunnerRequest request);
}
