/*
 * Registers, replaces and removes scheduler jobs for the plugin's job types through the Atlassian
 * SchedulerService. Each job type maps to one job ID and one runner key, both built from the same
 * prefix plus the enum name. Because the ID is derived from the type alone, the interval schedule
 * and the immediate schedule for a type share one scheduler entry. deleteSchedule relies on that
 * prefix to refuse to unschedule a job whose runner key does not carry it. Scheduler failures are
 * wrapped in JEMHJobException naming the job type.
 */
package com.rentavan.jira.emh.service.scheduler.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.google.common.collect.ImmutableMap;
import com.rentavan.jira.emh.service.scheduler.JEMHJobException;
import com.rentavan.jira.emh.service.scheduler.JEMHPluginJobRunner;
import com.rentavan.jira.emh.service.scheduler.JEMHPluginScheduleManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JEMHPluginScheduleManagerImpl implements JEMHPluginScheduleManager {

  private static final Logger LOG = Logger.getLogger(JEMHPluginScheduleManagerImpl.class);

  /**
   * Shared by every call to createSchedule, so successive schedules draw different jitter values.
   */
  private static final Random RANDOM = new Random(System.currentTimeMillis());

  /**
   * Exclusive upper bound for nextInt, so jitter falls in 0 to 9999 ms.
   */
  private static final int MAX_JITTER = 10000;

  private static final int MIN_DELAY = 15000;

  private SchedulerService schedulerService;

  @Autowired
  public JEMHPluginScheduleManagerImpl(
      @ComponentImport final SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  /**
   * Schedule the plugin to run at a set interval with some jitter in the scheduled time, plus a
   * minimum delay of at least <code>MIN_DELAY</code>.
   * 
   */
  @Override
  public void createSchedule(final JEMHPluginJobRunner.JEMHJobType jobType,
      final IJEMHActiveObjectService ao, final long intervalInMillis) throws JEMHJobException {

    // Jitter spreads first runs over a ten-second window so jobs scheduled together do not fire at
    // the same moment.
    final int jitter = RANDOM.nextInt(MAX_JITTER);
    // With MIN_DELAY of 15000 and jitter between 0 and 9999, the first run lands 15 to just under
    // 25 seconds from now, after which the interval applies.
    final Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

    final Map<String, Serializable> parameters = ImmutableMap.of();

    final JobConfig jobConfig = JobConfig.forJobRunnerKey(toJobKey(jobType))
        .withSchedule(Schedule.forInterval(intervalInMillis, firstRun))
        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER).withParameters(parameters);

    LOG.debug("Scheduling job with jitter=" + jitter + ": " + jobConfig);

    try {
      final JobId jobId = toJobId(jobType);
      // The lookup only feeds the log line; scheduleJob is called whether or not a job already
      // exists.
      final JobDetails existing = schedulerService.getJobDetails(jobId);
      if (existing != null) {
        LOG.info("We will be replacing an existing job with jobId=" + jobId + ": " + existing);
      }
      schedulerService.scheduleJob(jobId, jobConfig);
      LOG.info("Successfully scheduled jobId=" + jobId);
    } catch (SchedulerServiceException sse) {
      throw new JEMHJobException("Unable to create schedule: " + jobType.name(), sse);
    }
  }

  /**
   * Schedule the plugin to be executed as soon as possible.
   * 
   */
  @Override
  public void createImmediateSchedule(final JEMHPluginJobRunner.JEMHJobType jobType,
      final IJEMHActiveObjectService ao) throws JEMHJobException {

    // No parameters are set here, and the run time is the current instant, so the scheduler fires
    // it as soon as it can.
    final JobConfig jobConfig = JobConfig.forJobRunnerKey(toJobKey(jobType))
        .withSchedule(Schedule.runOnce(new Date())).withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);

    LOG.debug(
        "Scheduling job for immediate execution: " + jobConfig.getJobRunnerKey().toString());

    try {
      JobId jobId = toJobId(jobType);
      schedulerService.scheduleJob(jobId, jobConfig);
    } catch (SchedulerServiceException sse) {
      throw new JEMHJobException("Unable to create schedule: " + jobType.name(), sse);
    }
  }

  /**
   * Delete any schedule for the given <code>JEMHJobType</code>.
   * 
   */
  @Override
  public void deleteSchedule(final JEMHPluginJobRunner.JEMHJobType type) throws JEMHJobException {
    // An absent job is not an error, so deleting an already deleted schedule does nothing.
    final JobDetails jobDetails = schedulerService.getJobDetails(toJobId(type));
    if (jobDetails != null) {
      final JobId id = toJobId(type);
      final JobRunnerKey jobHandlerKey = jobDetails.getJobRunnerKey();
      // The runner key is read from the stored job, not rebuilt from the type, so a job registered
      // under this ID by something else is detected and refused with an exception instead of being
      // removed.
      if (!jobHandlerKey.toString().startsWith("com.rentavan.jira.jemh-ui:")) {
        throw new JEMHJobException(
            "Job key '" + jobDetails.getJobRunnerKey() + "' does not belong to me!");
      }
      schedulerService.unscheduleJob(id);
    }
  }

  /**
   * Keys are in the form <pluginKey>:<jobKey>.
   */
  private JobId toJobId(final JEMHPluginJobRunner.JEMHJobType type) {
    return JobId.of("com.rentavan.jira.jemh-ui:" + type.name());
  }

  /**
   * Uses the same string as toJobId, so a job's ID and its runner key are always equal.
   */
  private JobRunnerKey toJobKey(final JEMHPluginJobRunner.JEMHJobType type) {
    return JobRunnerKey.of("com.rentavan.jira.jemh-ui:" + type.name());
  }

}
