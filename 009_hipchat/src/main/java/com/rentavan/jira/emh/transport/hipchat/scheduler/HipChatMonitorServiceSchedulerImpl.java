/*
 * Schedules a repeating plugin job that runs HipChatMonitorTask, starting when the plugin
 * lifecycle starts. reschedule packs the active-objects store, the command set manager and JIRA's
 * user manager into a job data map. The map's keys match the constants HipChatMonitorTask reads
 * back in execute.
 */
package com.rentavan.jira.emh.transport.hipchat.scheduler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.rentavan.jira.emh.api.extension.command.ICommandSetManager;
import com.rentavan.jira.emh.transport.hipchat.LocalAccessor;
import com.rentavan.jira.emh.transport.hipchat.ao.IHipChatAo;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class HipChatMonitorServiceSchedulerImpl implements LifecycleAware {
	static final String KEY = HipChatMonitorTask.class.getName() + ":instance";
	private static final String JOB_NAME = HipChatMonitorTask.class.getName() + ":job";

	private final Logger logger = Logger.getLogger(HipChatMonitorServiceSchedulerImpl.class);

	private final PluginScheduler pluginScheduler;
	private IHipChatAo fAo;
	/**
	 * Default period that onStart passes to reschedule; each reschedule call overwrites it with
	 * the period it was given.
	 */
	private long interval = 5000L; // milliseconds.
	private LocalAccessor fLocalAccessor;

	public HipChatMonitorServiceSchedulerImpl(PluginScheduler pluginScheduler, IHipChatAo ao, LocalAccessor localAccessor) {
		this.pluginScheduler = pluginScheduler;
		fAo = ao;
		fLocalAccessor = localAccessor;
	}

	@Override
	public void onStart() {
		reschedule(interval);
	}

	/**
	 * Throws a RuntimeException before anything is scheduled when the local accessor yields no
	 * command set manager, so the job is never scheduled without one. The first run is immediate,
	 * and runs then repeat every interval milliseconds.
	 */
	public void reschedule(long interval) {
		this.interval = interval;
		final ICommandSetManager commandSetManager = fLocalAccessor.getCommandSetManager();
		final UserManager userManager = ComponentAccessor.getUserManager();

		if (commandSetManager == null) {
			throw new RuntimeException("No ICommandSetManager injected into transport.");
		}
			
		final LocalAccessor la = ComponentAccessor.getComponent(LocalAccessor.class);
		pluginScheduler.scheduleJob(
				JOB_NAME, // unique name of the job
				HipChatMonitorTask.class, // class of the job
				new HashMap<String, Object>() {
					{
						// These keys must equal HipChatMonitorTask.AO_KEY, COMMANDSET_MANAGER and
						// USER_MANAGER_KEY, or execute will read nulls.
						put("AO", fAo);
						put("COMMANDSET_MANAGER", commandSetManager);
						put("USER_MANAGER", userManager);
					}
				}, // data that needs to be passed to the job
				new Date(), interval); // start now, then repeat every interval ms

		logger.info(String.format("Hipchat search task scheduled to run every %dms", interval));
	}
}
