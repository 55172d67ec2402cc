/*
 * Starts the plugin's recurring jobs only after three lifecycle signals have all arrived: Spring's
 * afterPropertiesSet, the enabled event for this plugin's key, and the onStart callback. Each
 * signal is recorded in a shared set, and the call that completes the set unregisters the event
 * listener and runs launch. launch flushes the AO cache, registers one job runner under a key per
 * job type, asks the schedule manager for the three recurring schedules, and updates install
 * history. destroy unregisters the listener and every runner key.
 */
package com.rentavan.jira.emh.service.scheduler.impl;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.rentavan.jira.emh.service.scheduler.JEMHJobException;
import com.rentavan.jira.emh.service.scheduler.JEMHPluginJobRunner;
import com.rentavan.jira.emh.service.scheduler.JEMHPluginScheduleManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.EnumSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class JEMHPluginJobLauncher implements LifecycleAware, InitializingBean,
	DisposableBean {
    private static final Logger LOG = Logger
	    .getLogger(JEMHPluginJobLauncher.class);

    /**
     * Matched against plugin-enabled events and used to build the prefix of every runner key;
     * JEMHPluginJobRunnerImpl rejects job IDs that lack that prefix.
     */
    public static final String PLUGIN_KEY = "com.rentavan.jira.jemh-ui";
    public static final String JEMH_JOB_KEY_PREFIX = PLUGIN_KEY + ":";

    private final JEMHPluginJobRunner jobRunner;
    private final EventPublisher eventPublisher;
    private final IJEMHActiveObjectService ao;
    /**
     * Lifecycle signals seen so far; only touched inside the synchronized isLifecycleReady.
     */
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet
	    .noneOf(LifecycleEvent.class);

    private SchedulerService schedulerService;
    private JEMHPluginScheduleManager jemhScheduleManager;

    /**
     * One and half minutes.
     */
    private static final long HISTORY_PURGE_INTERVAL = 90000;
    /**
     * one minute.
     */
    private static final long TRANSPORT_SEND_INTERVAL = 60000;
    /**
     * one hour.
     */
    private static final long PROFILE_CHANGE_AUDITING_INTERVAL = 60000 * 60;

    /**
     * Construct the job launcher.
     * 
     * @param jobHandler
     *            the job that will perform the work.
     * @param eventPublisher
     *            the publishing service.
     * @param ao
     *            the active objects service that has the persister.
     * @param schedulerService
     *            the job scheduler Service.
     */
    @Autowired
    public JEMHPluginJobLauncher(final JEMHPluginJobRunner jobHandler,
	    @ComponentImport final EventPublisher eventPublisher,
	    @ComponentImport final SchedulerService schedulerService,
	    final IJEMHActiveObjectService ao,
	    final JEMHPluginScheduleManager jemhScheduleManager) {
	jobRunner = jobHandler;
	this.eventPublisher = eventPublisher;
	this.schedulerService = schedulerService;
	this.ao = ao;
	this.jemhScheduleManager = jemhScheduleManager;
    }

    @Override
    public void afterPropertiesSet() {
	LOG.debug("afterPropertiesSet() Registering jobs");

	// The listener is registered before this signal is recorded, so the plugin-enabled event can
	// reach onPluginEnabled.
	registerListener();

	onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @Override
    public void onStart() {
	onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    @EventListener
    public void onPluginEnabled(final PluginEnabledEvent event) {
	final String key = event.getPlugin().getKey();
	// Enabled events for other plugins are ignored.
	if (PLUGIN_KEY.equals(key)) {
	    onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
	}
    }

    @Override
    public void destroy() {
	LOG.debug("Unregistering jobs");

	unregisterListener();
	// Runner keys are removed with the same prefix-plus-type names used to register them.
	unregisterJobRunner();
    }

    /**
     * ensure that the lifecycle dependencies have been resolved.
     * 
     * @param event
     *            the referenced lifecycle event.
     */
    private void onLifecycleEvent(final LifecycleEvent event) {
	LOG.debug("onLifecycleEvent: " + event);
	if (isLifecycleReady(event)) {
	    LOG.debug("Got the last lifecycle event... Time to get started!");
	    // The listener is no longer needed once all signals are in. A launch failure is logged
	    // instead of being propagated to the lifecycle callback that triggered it.
	    unregisterListener();
	    try {
		launch();
	    } catch (Exception ex) {
		LOG.error("Unexpected error during launch", ex);
	    }
	}
    }

    private synchronized boolean isLifecycleReady(final LifecycleEvent event) {
	// True only for the call whose event is new and completes the set, so a repeated event never
	// triggers launch and launch runs at most once per instance. Example: AFTER_PROPERTIES_SET,
	// then PLUGIN_ENABLED, then LIFECYCLE_AWARE_ON_START launches on the third call.
	return lifecycleEvents.add(event)
		&& lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    /**
     * Call this when the plugin has completely started.
     */
    private void launch() {
	LOG.debug("LAUNCH!");
	// The cache is flushed first, then runners are registered before the schedules are created, so
	// every scheduled key already has a runner.
	initActiveObjects();
	registerJobRunner();

	launchPurgeHistoryJob();
	launchTransportSendJob();
	launchProfileChangeAuditingJob();
	ao.updateInstallHistoryIfRequired();

	LOG.info("launched successfully");
    }

    private void registerListener() {
	LOG.debug("registerListeners");
	eventPublisher.register(this);
    }

    private void unregisterListener() {
	LOG.debug("unregisterListeners");
	eventPublisher.unregister(this);
    }

    private void registerJobRunner() {
	LOG.debug("registerJobRunner");
	// Register the JobRunner so that it can be invoked by the scheduler
	final JEMHPluginJobRunner.JEMHJobType[] jobTypes = JEMHPluginJobRunner.JEMHJobType.values();
	for (JEMHPluginJobRunner.JEMHJobType jobType : jobTypes) {
	    // Keys look like "com.rentavan.jira.jemh-ui:TransportSend". One runner instance serves
	    // every type.
	    schedulerService.registerJobRunner(
		    JobRunnerKey.of(JEMH_JOB_KEY_PREFIX + jobType.name()),
		    jobRunner);
	}
    }

    /**
     * Mirrors registerJobRunner, removing the key for every job type.
     */
    private void unregisterJobRunner() {
	LOG.debug("unregisterJobRunner");
	final JEMHPluginJobRunner.JEMHJobType[] jobTypes = JEMHPluginJobRunner.JEMHJobType.values();
	for (JEMHPluginJobRunner.JEMHJobType jobType : jobTypes) {
	    schedulerService.unregisterJobRunner(JobRunnerKey.of(
		    JEMH_JOB_KEY_PREFIX + jobType.name()));
	}
    }

    private void initActiveObjects() {
	LOG.debug("initActiveObjects");
	// Flush the AO cache
	ao.flushAll();
    }

    /**
     * The number of values here is the launch threshold in isLifecycleReady, so adding a value
     * makes launch wait for that signal too.
     */
    static enum LifecycleEvent {
	AFTER_PROPERTIES_SET, PLUGIN_ENABLED, LIFECYCLE_AWARE_ON_START
    }

    private void launchPurgeHistoryJob() {
	LOG.debug("Launching PurgeHistory Job");

	// A failure to schedule one job is logged, and the remaining jobs are still scheduled.
	try {
	    jemhScheduleManager.createSchedule(JEMHPluginJobRunner.JEMHJobType.PurgeAuditHistory,
		    ao, HISTORY_PURGE_INTERVAL);
	} catch (JEMHJobException e) {
	    LOG.error("failed: " + e.getLocalizedMessage(), e);
	}
    }

    private void launchTransportSendJob() {
	LOG.debug("Launching TransportSend Job");
	try {
	    jemhScheduleManager.createSchedule(JEMHPluginJobRunner.JEMHJobType.TransportSend, ao,
		    TRANSPORT_SEND_INTERVAL);
	} catch (JEMHJobException e) {
	    LOG.error("failed: " + e.getLocalizedMessage(), e);
	}
    }

    private void launchProfileChangeAuditingJob() {
	LOG.debug("Launching profile update change auditing job");
	try {
	    jemhScheduleManager.createSchedule(JEMHPluginJobRunner.JEMHJobType.ProfileChangeAuditing,
		    ao, PROFILE_CHANGE_AUDITING_INTERVAL);
	} catch (JEMHJobException e) {
	    LOG.error("failed: " + e.getLocalizedMessage());
	}
    }

    @Override
    public void onStop() {
	LOG.debug("JEMHPluginJobLauncher for ["
		+ JEMHPluginJobRunner.JEMHJobType.PurgeAuditHistory.name() + " and "
		+ JEMHPluginJobRunner.JEMHJobType.TransportSend.name() + "] was stopped");
    }
}
