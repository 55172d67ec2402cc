/* Host stand-in (stubs/): the shared access layer (SAL)'s PluginScheduler; only the members this plug-in calls. */
package com.atlassian.sal.api.scheduling;

public interface PluginScheduler
{
	void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, java.util.Map<String, Object> jobDataMap, java.util.Date startTime, long repeatInterval);

	/** Stops the job of this key; IllegalArgumentException when no job has it. */
	void unscheduleJob(String jobKey);
}
