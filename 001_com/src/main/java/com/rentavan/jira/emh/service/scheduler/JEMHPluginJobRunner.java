/*
 * Scheduler job runner contract for the plugin. It names the three kinds of job the plugin runs,
 * and JEMH_JOB is a runner key built from the implementing class name.
 */
package com.rentavan.jira.emh.service.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.rentavan.jira.emh.service.scheduler.impl.JEMHPluginJobRunnerImpl;

public interface JEMHPluginJobRunner extends JobRunner {
	public enum JEMHJobType {
	    PurgeAuditHistory,
	    TransportSend,
	    ProfileChangeAuditing
	}
	
    static final JobRunnerKey JEMH_JOB = JobRunnerKey.of(JEMHPluginJobRunnerImpl.class.getName());
}
