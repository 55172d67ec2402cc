/*
 * Gives the scheduled job access to the active-objects service and the status manager, and runs
 * the audit-history purge. The purge hour and minute come from the stored audit config unless
 * fPurgeNow is set, in which case the current clock hour and minute are returned. purge() resets
 * the config entity's stats and saves them before deleting events. It then records the count, size
 * and duration, and saves again in finally.
 */
package com.rentavan.jira.emh.service.scheduling;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHRemoteUserIssueStatusManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHSupportEntity;

import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultJobAoProvider implements IJobAoProvider {

	private static final Logger LOG = Logger.getLogger(DefaultJobAoProvider.class);

	private IJEMHActiveObjectService fAos;
	private IJEMHAuditTrailManager fAuditManager;
	/**
	 * When true, getPurgeHour and getPurgeMinute return the current hour and minute, so a time
	 * check made in the same minute sees the purge as on time.
	 */
	private boolean fPurgeNow;
	private IJEMHRemoteUserIssueStatusManager fStatusManager;

	@Autowired
	public DefaultJobAoProvider(IJEMHActiveObjectService aos, IJEMHAuditTrailManager atm, IJEMHRemoteUserIssueStatusManager statusManager) {
		fAos = aos;
		fAuditManager = atm;
		fStatusManager = statusManager;
	}

	public IJEMHRemoteUserIssueStatusManager getStatusManager() {
		return fStatusManager;
	}

	public IJEMHActiveObjectService getAoInstance() {
		return fAos;
	}

	public void setPurgeNow(boolean val) {
		fPurgeNow = val;
	}

	public int getPurgeHour() {
		int purgeHour = 0;
		if (!fPurgeNow) {
			// Assumes a stored audit config exists; callers check isConfigDefined first.
			purgeHour = fAos.getAuditConfigEntity().getPurgeHour();
		} else {
			purgeHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		}
		return purgeHour;
	}

	public int getPurgeMinute() {
		int purgeMin;
		if (!fPurgeNow) {
			purgeMin = fAos.getAuditConfigEntity().getPurgeMinute();
		} else {
			purgeMin = Calendar.getInstance().get(Calendar.MINUTE);
		}
		return purgeMin;
	}

	public String getAutoDeleteRange() {
		return fAos.getAuditConfigEntity().getAutoDeleteRange();
	}

	public boolean isConfigDefined() {
		return fAos.getAuditConfigEntity() != null;
	}

	public Timestamp getHistoricCutoff(String range) {
		return fAuditManager.getHistoricCutoff(range);
	}

	public void purge() {
		// Needs an existing audit config entity. When auditing is off, no stats are touched and
		// nothing is deleted.
		if (!fAos.getAuditConfigEntity().getAuditingEnabled()) {
			// don't do anything, auditing disabled
			return;
		}
		JEMHAuditConfigEntity e = null;
		try {
			long started = System.currentTimeMillis();
			e = fAos.getAuditConfigEntity();
			LOG.debug("Purge starting, using config Entity: " + e + ", id=" + e.getID());

			// mark the date
			e.setLastPurge(new Timestamp(System.currentTimeMillis()));
			// Clearing the completion time along with the counts means a run that dies mid-purge
			// leaves a start time with no completion time.
			e.setLastPurgeDuration(0);
			e.setLastPurgeCompleted(null);
			e.setLastPurgeException(null);
			e.setLastPurgeCount(0);
			e.setLastPurgedKB(0);

			// save incase we hard-die
			fAos.saveAuditConfigEntity(e);

			// go ahead with purge
			Timestamp historicCutoff = fAuditManager.getHistoricCutoff(e.getAutoDeleteRange());
			LOG.debug("Purging JEMHAuditEventEntity records older than: " + historicCutoff);
			// The result may be null, so both blocks below check it before reading counts or size.
			PurgeStatus pr = fAos.deleteAuditEventsOlderThan(historicCutoff);

			// mark stats
			if (pr != null && pr.getEventsDeleted() > 0) {
				// Integer division rounds down: 3,500,000 bytes / 1024 / 1024 gives 3 MB.
				LOG.debug("Purged " + pr.getEventsDeleted() + ", totalling " + pr.getDatasize() / 1024 / 1024 + " MB");
			} else {
				LOG.debug("No history found to purge");
			}
			if (pr != null) {
				e.setLastPurgeCount(pr.getEventsDeleted());
				// Stored as whole KB: 3,500,000 bytes gives 3417.
				e.setLastPurgedKB((int) (pr.getDatasize() / 1024));
			}

			// finalise the time
			e.setLastPurgeCompleted(new Timestamp(System.currentTimeMillis()));
			// Measured from the start of the try, so it includes the first save of the entity.
			int millis = (int) (System.currentTimeMillis() - started);
			e.setLastPurgeDuration(millis);

			// calc hh:mm:ss
			int inSecs = millis / 1000;
			// Example: 3,725,400 ms gives 3725 s, hour 1, minute (3725 - 3600) / 60 = 2, sec 125 %
			// 60 = 5, logged as 01:02:05.
			int hour = inSecs / 60 / 60;
			int minute = ((inSecs - (hour * 60 * 60)) / 60);
			int sec = (inSecs - (hour * 60 * 60)) % 60;
			String message = String.format("%02d:%02d:%02d", hour, minute, sec);
			LOG.debug("Purge complete, took: " + message + " (HH:mm:ss)");

		} catch (Exception ex) {
			if (e != null) {
				// The exception text is kept on the entity and saved by the finally block;
				// returning here does not skip finally.
				e.setLastPurgeException("The purge failed, pre 1.3.6 audit history may be present.  Do a 'delete all' to start with to clear old data.\n" + EMHStringUtils.getExceptionSnippet(ex).trim());
				return;
			} else {
				LOG.error("No AuditConfig found, can't store exception : " + ex.getLocalizedMessage());
				return;
			}

		} finally {
			// Saves on success and on failure, so the stats or the exception set above are
			// persisted.
			if (e != null) {
				fAos.saveAuditConfigEntity(e);
			}
		}
	}

	public void flushAll() {
		fAos.flushAll();
	}

	public boolean isFreeUseMode() {
		JEMHSupportEntity e = fAos.getSupport();
		// Free-use mode means no support entity exists; JEMHScheduledJob.execute skips all work in
		// that case.
		return e == null;
	}

}
