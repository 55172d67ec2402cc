/* Host stand-in (stubs/): the scheduler's JobConfig; only the members this plug-in calls. */
package com.atlassian.scheduler.config;

public final class JobConfig
{
	private final JobRunnerKey fJobRunnerKey;
	private final Schedule fSchedule;
	private final RunMode fRunMode;
	private final java.util.Map<String, java.io.Serializable> fParameters;

	private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule, RunMode runMode, java.util.Map<String, java.io.Serializable> parameters)
	{
		fJobRunnerKey = jobRunnerKey;
		fSchedule = schedule;
		fRunMode = runMode;
		fParameters = parameters;
	}

	/**
	 * A config that runs once, now, on one node of the cluster, without parameters.
	 */
	public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey)
	{
		return new JobConfig(jobRunnerKey, Schedule.runOnce(null), RunMode.RUN_ONCE_PER_CLUSTER, java.util.Collections.<String, java.io.Serializable>emptyMap());
	}

	public JobConfig withSchedule(Schedule schedule)
	{
		// No null check, while the scheduler's JobConfig rejects a null schedule or run mode.
		return new JobConfig(fJobRunnerKey, schedule, fRunMode, fParameters);
	}

	public JobConfig withRunMode(RunMode runMode)
	{
		return new JobConfig(fJobRunnerKey, fSchedule, runMode, fParameters);
	}

	public JobConfig withParameters(java.util.Map<String, java.io.Serializable> parameters)
	{
		// A mutable HashMap copy, which getParameters returns as is; the scheduler keeps an
		// immutable copy.
		return new JobConfig(fJobRunnerKey, fSchedule, fRunMode, new java.util.HashMap<String, java.io.Serializable>(parameters));
	}

	public JobRunnerKey getJobRunnerKey()
	{
		return fJobRunnerKey;
	}

	public Schedule getSchedule()
	{
		return fSchedule;
	}

	public java.util.Map<String, java.io.Serializable> getParameters()
	{
		return fParameters;
	}

	@Override
	public String toString()
	{
		return "JobConfig[jobRunnerKey=" + fJobRunnerKey + ", " + fSchedule + ", runMode=" + fRunMode + ", parameters=" + fParameters + "]";
	}
}
