/*
 * Contract for a reschedulable job that reports its last run.
 */
package com.rentavan.jira.emh.service.scheduling;

import java.util.Date;

public interface IJEMHScheduledJob {

	public static enum KEYS {
		JobAoProvider
	};

	public void reschedule(long interval);

	public Date getLastRun();

}
