package com.rentavan.jira.emh.service.scheduling;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class JEMHScheduledJob implements PluginJob
{
	private static final Logger LOG = Logger.getLogger(JEMHScheduledJob.class);
	/**
	 * Static, so the value is shared by every job instance the scheduler creates. It is null until
	 * the first purge after class load.
	 */
	private static Date gLastExecuted;


	@Override
	public void execute(Map<String, Object> jobDataMap)
	{
		// The cast fails if the entry is not a DefaultJobAoProvider. A missing entry gives null
		// and fails at the next call.
		DefaultJobAoProvider aoProvider = (DefaultJobAoProvider)jobDataMap.get(IJEMHScheduledJob.KEYS.JobAoProvider.name());
		if (aoProvider.isFreeUseMode()) {
			return;
		}
		// fully flush cached data in case something out-of-band has modified the tables
		aoProvider.flushAll();

		// delete stale audit as needed :-)
		try {
			flushAuditHistoryIfNeeded(aoProvider);
		} catch(Exception e) {
			// ensure scheduled job runs (for notifications, etc.)
			LOG.error("JEMHScheduledJob - Unhandled exception (Bug) during flushAutitHistory: " + e.getLocalizedMessage(), e);
		}

		// check if notification scheduling required
		JEMHStatusNotificationEntity config = aoProvider.getAoInstance().getStatusNotificationConfig();
		// valueOf throws for a schedule name not in the enum, and this check sits outside the try
		// blocks.
		if (config != null && config.getSchedule() != null  && JEMHStatusNotificationEntity.Schedule.valueOf(config.getSchedule()) != JEMHStatusNotificationEntity.Schedule.off) {
			try {
				flushNotifications(aoProvider);
			} catch(Exception e) {
				LOG.error("JEMHScheduledJob - Unhandled exception (Bug) during flushNotifications: " + e.getLocalizedMessage(), e);
			}
		}
	}

	private void flushNotifications(DefaultJobAoProvider aoProvider) {
		LOG.info("Checking if notifications need flushing");
		JEMHStatusNotificationEntity config = aoProvider.getAoInstance().getStatusNotificationConfig();
		if (config == null) {
			return;
		}

		Timestamp last = config.getLastNotification();
		boolean notify = true;
		JEMHStatusNotificationEntity.Schedule sched = JEMHStatusNotificationEntity.Schedule.valueOf(config.getSchedule());

		// When no notification has been recorded, the schedule checks are skipped and notify stays
		// true, even for off.
		if (last != null) {
			// 86,400,000 ms fits in int before widening to long. Months are taken as 30 days
			// below.
			long ONE_DAY = 1000 * 60 * 60 * 24;
			long now = System.currentTimeMillis();

			// ensure the scheduled notification period has elapsed
			if (sched == JEMHStatusNotificationEntity.Schedule.off) {
				LOG.debug("Scheduled Notifications are disabled.");
				return;

			} else if (sched == JEMHStatusNotificationEntity.Schedule.daily) {
				if (last.getTime() + ONE_DAY > now) {
					notify = false;
				}
			} else if (sched == JEMHStatusNotificationEntity.Schedule.weekly) {
				if (last.getTime() + (ONE_DAY * 7) > now) {
					notify = false;
				}
			} else if (sched == JEMHStatusNotificationEntity.Schedule.monthly) {
				if (last.getTime() + (ONE_DAY * 30) > now) {
					notify = false;
				}
			}

		}

		if (notify) {
			LOG.info("Flushing notifications: scheduled=" + sched.name() + ".");
			aoProvider.getStatusManager().flushNotifications();
			// recorded once sent, so the next send is due a schedule period later
			config.setLastNotification(new Timestamp(System.currentTimeMillis()));
			config.save();
		}
	}

	/** Find out if the audit history needs to be flushed,
	 *  if so, flush it if due, and record stats in the Audit ConfigEntity */
	private void flushAuditHistoryIfNeeded(DefaultJobAoProvider aoProvider) {
		try {

			if (aoProvider.isConfigDefined()) {
				LOG.debug("Audit Config defined, beginning purge check");
				Date d = new Date(System.currentTimeMillis());

				int hourToExecuteAt = aoProvider.getPurgeHour();
				int minuteToExecuteAt = aoProvider.getPurgeMinute();

				// check if needs executing
				JobExecutionArbiter jea = new JobExecutionArbiter(hourToExecuteAt, minuteToExecuteAt, gLastExecuted);
				String autoDeleteRange = aoProvider.getAutoDeleteRange();

				// The first check after class load purges regardless of schedule or auto-delete
				// range. Later checks need the arbiter to be due and a range other than "never".
				if ((gLastExecuted == null)
						|| (jea.isDue()
							&& (autoDeleteRange != null && !autoDeleteRange.equals("never")))) {

					// Set before purging, so a failing purge still counts as the last run.
					gLastExecuted = d;

					aoProvider.purge();

				}
			}
		} catch(Exception e) {
			LOG.error("Unhandled error during audit history flush: " + e.getLocalizedMessage(), e) ;
		}
	}

	public Date getLastExecuted() {
		return gLastExecuted;
	}

}
