package com.rentavan.jira.emh.service.scheduling;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class JEMHJobSchedulerImpl implements LifecycleAware, IJEMHScheduledJob {

	private static final Logger LOG = Logger.getLogger(JEMHJobSchedulerImpl.class);
	public static final String KEY = JEMHJobSchedulerImpl.class.getName() + ":instance";
	public static final String JOB_NAME = JEMHJobSchedulerImpl.class.getName() + ":job";

	private final PluginScheduler fPluginScheduler;
	/**
	 * Default repeat interval of one second, used by onStart.
	 */
	private long interval = 1000;
	/**
	 * Used only to read the last run time, which JEMHScheduledJob keeps in a static field.
	 */
	final JEMHScheduledJob lastExecutedAccessor = new JEMHScheduledJob();

    private DefaultJobAoProvider fJobAoProvider;
	public JEMHJobSchedulerImpl(@ComponentImport PluginScheduler pluginScheduler, DefaultJobAoProvider jobAoProvider)
	{
		this.fPluginScheduler = pluginScheduler;
		this.fJobAoProvider = jobAoProvider;
		LOG.debug("JEMHJobScheduled created");
	}

	// This method is called by the Atlassian LifecycleManager on start up.
	public void onStart()
	{
		LOG.debug("JEMHJobScheduled started");
		reschedule(interval);
	}

	@Override
	public void reschedule(long interval) {
		rescheduleJemhAuditDeletion(interval);
	}


	private void rescheduleJemhAuditDeletion(long interval)
	{
		this.interval = interval;
		// Every call schedules under the same JOB_NAME, starting now and repeating at the given
		// interval.
		this.fPluginScheduler
				.scheduleJob(
						JOB_NAME, // unique name of the job
						JEMHScheduledJob.class,
						new HashMap<String, Object>(){
							// Needed because HashMap is Serializable. The anonymous subclass also
							// holds a reference to this scheduler.
							private static final long serialVersionUID = 1L;
							{
							 put(KEY, JEMHJobSchedulerImpl.this); // reference to this scheduler instance for the job
							 // The job reads this entry by the same key and casts it to
							 // DefaultJobAoProvider.
							 put(IJEMHScheduledJob.KEYS.JobAoProvider.name(), fJobAoProvider);
							}
						}, // data that needs to be passed to the Job
						new Date(), // the time the job is to start
						interval); // interval between repeats, in milliseconds
	}

	@Override
	public Date getLastRun() {
		return lastExecutedAccessor.getLastExecuted();
	}

	public void onStop()
	{
		try {
			this.fPluginScheduler.unscheduleJob(JOB_NAME);
		} catch (IllegalArgumentException e) {
			LOG.debug("JEMH Job [" + JOB_NAME + "] was not scheduled");
		}
		LOG.debug("JEMH Job [" + JOB_NAME+ "] was stopped");
	}
}
