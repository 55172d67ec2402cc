/*
 * Periodic maintenance task: each run builds a fresh thread pool, submits an inbound audit
 * cleaner, runs the usage data migration on the calling thread, and, if an hour has passed since
 * the last node-local check, also submits adhoc folder, support ZIP and profile ZIP purges. run
 * then shuts the pool down and waits up to 45 seconds before returning. A static busy flag and
 * static timestamps are shared across all instances, so overlapping runs are rejected and hourly
 * throttling of the checks and logs survives between runs. onStop and destroy both go through
 * shutdownJob, which interrupts the pool only if run has not yet shut it down.
 */
package com.rentavan.jira.emh.service.scheduler.jobs;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.rentavan.jira.emh.api.ao.IJEMHAuditConfigEntityDef;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

/**
 * Periodic housekeeping: purges audit history, adhoc import folders, support and profile ZIPs.
 * Node local purges are performed at most once per hour.
 */
public class HousekeepingJob implements LifecycleAware, DisposableBean, Runnable {

  private static final Logger LOG = Logger.getLogger(HousekeepingJob.class);

  private static final String JEMH_WORKER_THREAD_PREFIX = "JEMH-Housekeeping-Worker";

  private static final long ONE_MIN = 60 * 1000;

  private static final long ONE_HOUR = 60 * ONE_MIN;

  /**
   * Only used to compute the countdown in the debug message; the gate itself uses
   * HOUSEKEEPING_DELAY_PERIOD_MILLIS, which has the same one-hour value.
   */
  private static final long ADHOC_FOLDER_CHECK_INTERVAL = ONE_HOUR;

  /** We can delete adhoc import folders that are older than this */
  private static final long ADHOC_FOLDER_RETENTION_PERIOD = ONE_HOUR * 3;

  /**
   * At purge time, support ZIPs created more than one hour earlier are deleted.
   */
  private static final long SUPPORT_ZIP_RETENTION_PERIOD = ONE_HOUR;

  private static final long PROFILE_ZIP_RETENTION_PERIOD = ONE_HOUR;

  /** Delay this many millis between housekeeping jobs */
  private static final long HOUSEKEEPING_DELAY_PERIOD_MILLIS = ONE_HOUR;

  /**
   * One core thread plus a queue of 100 means submitted tasks normally run one after another;
   * extra threads up to MAX_POOL_SIZE are only created if the queue fills.
   */
  private static final int CORE_POOL_SIZE = 1;

  private static final int MAX_POOL_SIZE = 5;

  /**
   * In minutes, per the TimeUnit passed to the executor.
   */
  private static final long KEEP_ALIVE_TIME = 2;

  /**
   * These timestamps are static, so every instance shares them; a value of 0 means the event has
   * not happened yet.
   */
  private static long gLastHousekeepingSuccessLOG = 0;

  private static long gLastWarnDate = 0;

  private static long gLastAdHocWarnDate = 0;

  private static long gLastHousekeepingCheck = 0;

  private IJEMHActiveObjectService fAos;

  private IJEMHAuditTrailManager fAuditManager;

  private JEMHDataService fJemhDataService;

  private IJEMHCacheManager fCacheManager;

  /**
   * Rebuilt on each run and kept in a field so shutdownJob can reach the pool that is currently
   * running.
   */
  private ExecutorService fExecutor = null;

  private static boolean gBusy = false;

  public HousekeepingJob(final IJEMHActiveObjectService aos, final IJEMHAuditTrailManager am,
      final JEMHDataService dataService, final IJEMHCacheManager cacheManager) {
    this.fAos = aos;
    this.fAuditManager = am;
    this.fJemhDataService = dataService;
    this.fCacheManager = cacheManager;
  }

  @Override
  public void run() {
    // Reentry guard: a run that starts while another is still inside the try block only logs a
    // warning.
    if (!gBusy) {
      long now = System.currentTimeMillis();
      // Keeps the start message to at most once an hour, even though run may be called more often.
      if (gLastHousekeepingSuccessLOG == 0 || now - gLastHousekeepingSuccessLOG > ONE_HOUR) {
        LOG.info("JEMH Housekeeping Starting (repeats every: 60mins)");
        gLastHousekeepingSuccessLOG = now;
        if (LOG.isDebugEnabled()) {
          logAllJemhThreads();
        }
      }
      gBusy = true;
      try {

      BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(100);
      fExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
          TimeUnit.MINUTES, workQueue, new PooledThreadFactory());

      // The audit cleaner is submitted on every run, unlike the node-local purges below, which are
      // limited to once an hour.
      fExecutor.submit(getAuditHistoryCleanerRunnable(now));

      // Do the once per cluster jobs
      handleOneJobPerCluster();

      // Now submit off the once per node jobs
      if (gLastHousekeepingCheck != 0
          && now - HOUSEKEEPING_DELAY_PERIOD_MILLIS <= gLastHousekeepingCheck) {
        // This branch covers the case where the last node-local check was within the past hour; it
        // only logs, and that log is itself throttled to once an hour.
        if (gLastAdHocWarnDate == 0 || now - gLastAdHocWarnDate > HOUSEKEEPING_DELAY_PERIOD_MILLIS) {
          gLastAdHocWarnDate = now;
          // Example: if the last check was at 10:00 and now is 10:20, millis is 3,600,000 minus
          // 1,200,000, which is 2,400,000, printed as 00:40:00.
          long millis = ADHOC_FOLDER_CHECK_INTERVAL - (now - gLastHousekeepingCheck);
          String nicetime = getMillisAsNiceHHMMSS(millis);
          LOG.debug("clearAdHocAttachments [dir=$JIRA_HOME/import/jemh-adhoc, "
              + "checkPeriod=" + getMillisAsNiceHHMMSS(ADHOC_FOLDER_CHECK_INTERVAL)
              + ", " + "retentionPeriod=" + getMillisAsNiceHHMMSS(ADHOC_FOLDER_RETENTION_PERIOD)
              + "] Purge will run in: " + nicetime + " @ "
              + new SimpleDateFormat().format(new Date(now + millis)));
        }
      } else {
        // Stamped before the tasks are submitted, so the next run within an hour takes the logging
        // branch even if these purges are still running.
        gLastHousekeepingCheck = now;
        fExecutor.submit(getAdhocAttachmentRunnable(now));

        // Support ZIP purging
        fExecutor.submit(getSupportZipCleanerRunnable(now));
        // Profile ZIP purging
        fExecutor.submit(getProfileZipCleanerRunnable(now));

      }
      // shutdown stops new submissions but lets queued tasks finish; if they take longer than 45
      // seconds, run returns and clears gBusy while they keep running.
      fExecutor.shutdown();
      try {
        fExecutor.awaitTermination(45L, TimeUnit.SECONDS);
      } catch (InterruptedException e1) {
        // Restores the interrupt flag so the scheduler thread that called run can still see the
        // interruption.
        Thread.currentThread().interrupt();
      }
      } finally {
        // Repeats the shutdown so the pool is stopped even when an exception skipped the normal
        // shutdown above; calling shutdown a second time has no further effect.
        if (fExecutor != null) {
          fExecutor.shutdown();
        }
        gBusy = false;
      }
    } else {
      LOG.warn("Housekeeping background job is still running, not running again.");
    }
  }

  public class PooledThreadFactory implements ThreadFactory {
    /**
     * Numbering is per factory, and each run creates a new factory, so worker names restart at -1
     * on every run.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    @Override
    public Thread newThread(final Runnable r) {
      Thread t = new Thread(r);
      // Evaluates to priority 9, one below the maximum of 10.
      t.setPriority(Thread.MAX_PRIORITY - 1);
      // logAllJemhThreads finds these workers by this name prefix.
      t.setName(JEMH_WORKER_THREAD_PREFIX + "-" + threadNumber.getAndIncrement());
      return t;
    }
  }

  private void logAllJemhThreads() {
    Set<Thread> threads = Thread.getAllStackTraces().keySet();
    int jemhThreadCount = 0;
    int systemThreadCount = 0;
    for (Thread t : threads) {
      String name = t.getName();
      if (name.indexOf(JEMH_WORKER_THREAD_PREFIX) != -1) {
        jemhThreadCount++;
      }
      // Counts every live thread, the housekeeping workers included.
      systemThreadCount++;
    }
    if (jemhThreadCount > 0) {
      LOG.debug("There are " + systemThreadCount + " threads of which " + jemhThreadCount
          + " are for JEMH Housekeeping");
    }
  }

  /**
   * Runs on the calling thread before the node-local tasks are queued; it receives the executor so
   * it can hand work to the same pool before that pool is shut down.
   */
  private void handleOneJobPerCluster() {
    // Jobs that should only be executed once per cluster
    UsageDataMigrationJob usageDataMigrationJob =
        new UsageDataMigrationJob(fAos, fExecutor, fCacheManager);
    usageDataMigrationJob.run();

  }

  private Runnable getAdhocAttachmentRunnable(final long now) {
    // Exceptions are caught and logged inside the task, because an exception thrown from a
    // submitted task would only be stored in its Future, which nothing here reads.
    return () -> {
      try {
        clearAdHocAttachments(now);
      } catch (Exception e) {
        LOG.error("Unhandled Exception clearing adhoc history: " + e.getLocalizedMessage(), e);
      }
    };
  }

  private Runnable getAuditHistoryCleanerRunnable(final long now) {
    return () -> {
      try {
        clearInboundMailAuditHistory(now);
      } catch (Exception e) {
        LOG.error("Unhandled Exception clearing audit history: " + e.getLocalizedMessage(), e);
      }
    };
  }

  private Runnable getSupportZipCleanerRunnable(final long now) {
    return () -> {
      try {
        clearSupportZips(now);
      } catch (Exception e) {
        LOG.error("Unhandled Exception clearing Support ZIPs: " + e.getLocalizedMessage(), e);
      }
    };
  }

  private Runnable getProfileZipCleanerRunnable(final long now) {
    return () -> {
      try {
        clearProfileZips(now);
      } catch (Exception e) {
        LOG.error("Unhandled Exception clearing Profile ZIPs: " + e.getLocalizedMessage(), e);
      }
    };
  }

  private void clearAdHocAttachments(final long now) {
    // Example: if now is 12:00, adhoc folders older than 09:00 are deleted.
    fJemhDataService.deleteAdHocFoldersOlderThan(new Date(now - ADHOC_FOLDER_RETENTION_PERIOD));
  }

  /**
   * The inbound purge decisions use the cached config, while changes are written to the persisted
   * entity. Outbound and profile purges and attachment tag cleanup run whether or not inbound
   * auditing is enabled.
   */
  private void clearInboundMailAuditHistory(final long now) {
    IJEMHCachedAuditConfig cachedAuditConfig = fCacheManager.getCachedAuditConfig();

    if (cachedAuditConfig.getAuditingEnabled()) {

      String auditRangeDelete = cachedAuditConfig.getAutoDeleteRange();

      if (auditRangeDelete != null) {

        // The entity is saved once, in the finally block, and only when updateAuditConfig has been
        // set.
        JEMHAuditConfigEntity auditConfig = fAos.getAuditConfigEntity();
        boolean updateAuditConfig = false;

        try {
          // Checking purge status against cached Audit Config
          String status = cachedAuditConfig.getPurgeStatus();
          if (!cachedAuditConfig.getAuditingEnabled()) {
            if (status == null
                || PurgeStatus.PURGE_STATUS.valueOf(status) != PurgeStatus.PURGE_STATUS.NOT_RUNNING) {
              auditConfig.setPurgeStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING.name());
              updateAuditConfig = true;
            }
          } else {

            // A purge still marked RUNNING an hour after it started is treated as stuck; the
            // cached config is then read again so the due check sees the recovered state.
            boolean hasPurgeStalled = isHousekeepingStatusStalled(cachedAuditConfig, now);
            if (hasPurgeStalled) {
              // Recover the audit config when a purge appears to be stuck
              auditConfig = fAos.recoverAuditConfigEntity(auditConfig);
              cachedAuditConfig = fCacheManager.getCachedAuditConfig();
            }

            boolean isAuditPurgeDue = isAuditPurgeDue(cachedAuditConfig, now);
            if (isAuditPurgeDue) {
              try {
                purgeIncomingMailAuditHistory(auditConfig);
              } catch (Exception e) {
                final String msg = "Unhandled Exception purging Hudit history: " + e
                    .getLocalizedMessage();
                LOG.error(msg, e);
                if (auditConfig != null) {
                  auditConfig.setLastPurgeException(msg);
                  updateAuditConfig = true;
                }
              } finally {
                if (auditConfig != null) {
                  auditConfig.setPurgeStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING.name());
                  updateAuditConfig = true;
                }
              }
            }
          }
        } catch (Exception e) {
          if (auditConfig != null) {
            auditConfig.setPurgeStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING.name());
            auditConfig.setLastPurgeException("Exception: " + e.getLocalizedMessage());
            updateAuditConfig = true;
          }
          LOG.error("Problem during runJob() : " + e.getLocalizedMessage(), e);
        } finally {
          if (updateAuditConfig) {
            fAos.saveAuditConfigEntity(auditConfig);
          }
        }

      } else {

        // The never-purge warning is throttled to once an hour through the static gLastWarnDate.
        if (gLastWarnDate == 0 || now - ONE_HOUR > gLastWarnDate) {
          LOG.warn(
              "JEMH is configured to NEVER purge auditing data.  This *will* consume all your local disk storage at a rate "
                  + "dependant on the mail volume you receive, consider a value that is appropriate for your volume, use your mailserver to forward archive copies of mail, dont clog JIRA up!");
          gLastWarnDate = now;
        }

      }
    }

    if (cachedAuditConfig != null) {
      if (cachedAuditConfig.isNotifSourceAuditEnabled()) {
        purgeOutboundHistory(cachedAuditConfig);
      }
      if (cachedAuditConfig.isProfileAuditingEnabled()) {
        purgeProfileHistory(cachedAuditConfig);
      }
    }

    purgeOldAttachmentTags();
  }

  /**
   * A missing config counts as due. A null or RUNNING status means not due, and an unrecognised
   * status string makes valueOf throw, which the caller's catch handles. A purge that never
   * completed, or completed before the retention cutoff, is due. Otherwise it is due only if the
   * last start was more than an hour ago, so a purge started at 10:00 becomes due again after
   * 11:00.
   */
  private boolean isAuditPurgeDue(final IJEMHCachedAuditConfig auditConfig, final long now) {

    boolean isDue = false;

    if (auditConfig != null) {
      String status = auditConfig.getPurgeStatus();
      if (status != null
          && PurgeStatus.PURGE_STATUS.valueOf(status) != PurgeStatus.PURGE_STATUS.RUNNING) {
        Timestamp lastPurgeFinish = auditConfig.getLastPurgeCompleted();
        Timestamp cutoff = fAuditManager.getHistoricCutoff(auditConfig.getAutoDeleteRange());
        if (lastPurgeFinish != null && lastPurgeFinish.getTime() >= cutoff.getTime()) {
          Timestamp lastPurgeStart = auditConfig.getLastPurge();
          // Wait for the housekeeping period to elapse before considering the purge status to be
          // possibly eroneous
          if (lastPurgeStart == null || (lastPurgeStart.getTime() + ONE_HOUR) < now) {
            isDue = true;
          }
        } else {
          isDue = true;
        }
      }
    } else {
      isDue = true;
    }

    return isDue;
  }

  /**
   * Stalled means the status is RUNNING and the last start was more than an hour ago; for example,
   * a start at 09:00 counts as stalled at 10:05. A missing config is also treated as stalled,
   * which triggers recovery.
   */
  private boolean isHousekeepingStatusStalled(final IJEMHCachedAuditConfig auditConfig,
      final long now) {
    boolean isStalled = false;

    if (auditConfig != null) {
      String status = auditConfig.getPurgeStatus();
      Timestamp lastPurge = auditConfig.getLastPurge();

      if (status != null && lastPurge != null
          && PurgeStatus.PURGE_STATUS.valueOf(
              status) == PurgeStatus.PURGE_STATUS.RUNNING
          && (lastPurge.getTime() + ONE_HOUR) < now) {
        LOG.debug("Inbound Audit purge appears to be stalled. Status is [" + status
            + "] and last Inbound Audit purge was [" + lastPurge
            + "]. Performing Audit Config Recovery");
        isStalled = true;
      }

    } else {
      isStalled = true;
    }

    return isStalled;

  }

  private void clearSupportZips(final long now) {
    fJemhDataService.deleteOldSupportZIPsOlderThan(new Date(now - SUPPORT_ZIP_RETENTION_PERIOD));
  }

  private void clearProfileZips(final long now) {
    fJemhDataService.deleteOldProfileZIPsOlderThan(new Date(now - PROFILE_ZIP_RETENTION_PERIOD));
  }

  private void purgeOldAttachmentTags() {
    fAos.deleteOldAttachmentTags();
  }

  private void purgeProfileHistory(IJEMHCachedAuditConfig auditConfig) {
    try {
      String retentionWindow = auditConfig.getProfileAuditRetentionWindow();
      if (retentionWindow != null) {
        // A forever setting is purged as if it were the last year, but unlike the outbound case
        // the stored setting is left unchanged.
        if (IJEMHAuditConfigEntityDef.RetentionSettings.HISTORIC_FOREVER.getSerialisationString()
            .equals(retentionWindow)) {
          retentionWindow =
              IJEMHAuditConfigEntityDef.RetentionSettings.LAST_YEAR.getSerialisationString();
        }
        Timestamp cutoff = fAuditManager.getHistoricCutoff(retentionWindow);
        fAos.deleteProfileAuditEntitiesOlderThan(cutoff);
      }
    } catch (Exception e) {
      LOG.warn("Exception during profile auditing history purge", e);
    }
  }

  private void purgeOutboundHistory(IJEMHCachedAuditConfig auditConfig) {
    try {
      String outboundRetention = auditConfig.getNotifSourceRetentionWindow();
      if (outboundRetention != null) {
        // Here the forever setting is rewritten to last year and saved, so later runs read the new
        // value directly.
        if (IJEMHAuditConfigEntityDef.RetentionSettings.HISTORIC_FOREVER.getSerialisationString()
            .equalsIgnoreCase(outboundRetention)) {
          JEMHAuditConfigEntity auditConfigEntity = fAos.getAuditConfigEntity();
          auditConfigEntity.setNotifSourceRetentionWindow(
              IJEMHAuditConfigEntityDef.RetentionSettings.LAST_YEAR.getSerialisationString());
          fAos.saveAuditConfigEntity(auditConfigEntity);
          outboundRetention =
              IJEMHAuditConfigEntityDef.RetentionSettings.LAST_YEAR.getSerialisationString();
        }
        Timestamp notifHistoryCutoff = fAuditManager.getHistoricCutoff(outboundRetention);
        int count = fAos.deleteNotificationSourceAuditEventsOlderThan(notifHistoryCutoff);
        if (count > 0) {
          LOG.info("Removed " + count + " outbound notification records");
        }
      }
    } catch (Exception e) {
      LOG.error("Exception during outbound notification history purge", e);
    }
  }

  private void purgeIncomingMailAuditHistory(final JEMHAuditConfigEntity auditConfig) {

    long millis;
    int inSecs;
    try {
      long started = System.currentTimeMillis();
      // RUNNING is recorded in the shared purge status and saved to the entity before any deletion
      // starts, so concurrent readers and the stall check see a purge in progress.
      fAos.getPurgeStatus().setStatus(PurgeStatus.PURGE_STATUS.RUNNING);
      auditConfig.setPurgeStatus(PurgeStatus.PURGE_STATUS.RUNNING.name());
      auditConfig.setLastPurge(new Timestamp(System.currentTimeMillis()));
      auditConfig.setLastPurgeDuration(0);
      // Clearing the completion time and counters means a purge that dies partway leaves no stale
      // success data behind.
      auditConfig.setLastPurgeCompleted(null);
      auditConfig.setLastPurgeException(null);
      auditConfig.setLastPurgeCount(0);
      auditConfig.setLastPurgedKB(0);
      fAos.saveAuditConfigEntity(auditConfig);
      Timestamp historicCutoff = fAuditManager.getHistoricCutoff(auditConfig.getAutoDeleteRange());
      PurgeStatus pr = fAos.deleteAuditEventsOlderThan(historicCutoff);
      fAos.purgeExpiredDirectiveSetLinks();
      auditConfig.setLastPurgeCount(pr != null ? pr.getEventsDeleted() : 0);
      // The data size is divided by 1024, so 5,242,880 bytes is recorded as 5120 KB.
      auditConfig.setLastPurgedKB(pr != null ? (int) (pr.getDatasize() / 1024) : 0);
      auditConfig.setLastPurgeCompleted(new Timestamp(System.currentTimeMillis()));
      millis = (int) (System.currentTimeMillis() - started);
      auditConfig.setLastPurgeDuration((int) millis);
      inSecs = (int) (millis / 1000);
      String purgeDuration = getMillisAsNiceHHMMSS(millis);
      if (pr != null && pr.getEventsDeleted() > 0) {
        LOG.debug("Purge completed in " + purgeDuration + " (HH:mm:ss)");
      }
      // Integer division means the warning fires at 31 minutes or more: 1860 seconds gives 31,
      // while 1859 seconds gives 30 and no warning.
      if (inSecs / 60 > 30) {
        LOG.warn("JEMH Purging of history took longer than 30minutes: " + purgeDuration
            + " (HH:mm:ss) -- consider reducing the retention period, for high volume environments, 'Auto purge successes' is recommended.");
      }
    } catch (Exception ex) {
      LOG.error(
          "Unhandled Exception during purgeAuditHistory: " + ex.getLocalizedMessage(), ex);
      if (auditConfig != null) {
        auditConfig.setLastPurgeException(
            "The purge failed, pre 1.3.6 audit history may be present.  Do a 'delete all' to "
                + "start with to clear old data.\n" + EMHStringUtils.getExceptionSnippet(ex).trim());
      } else {
        LOG.error(
            "No AuditConfig found, can't store exception : " + ex.getLocalizedMessage(),
            ex);
      }
    } finally {
      // Saves the counters or the exception text whether the purge succeeded or failed; the caller
      // then sets NOT_RUNNING and saves again.
      if (auditConfig != null) {
        fAos.saveAuditConfigEntity(auditConfig);
      }
    }

  }

  /**
   * Example: 3,725,000 ms formats as 01:02:05. Hours are not wrapped, so 25 hours prints as 25.
   */
  private String getMillisAsNiceHHMMSS(final long millis) {
    return String.format("%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(millis),
        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
  }

  @Override
  public void destroy() throws Exception {
    shutdownJob();
  }

  @Override
  public void onStart() {
    // no-op
  }

  @Override
  public void onStop() {
    shutdownJob();
  }

  private void shutdownJob() {
    // run shuts its pool down itself, so this only takes effect while run is still between
    // creating the pool and shutting it down.
    if (fExecutor == null || fExecutor.isShutdown()) {
      // nothing to be done
      return;
    }

    try {
      LOG.debug("Shutting down Housekeeping job");
      // shutdownNow interrupts the running tasks and drops the queued ones, then waits up to 30
      // seconds for them to stop.
      fExecutor.shutdownNow();
      fExecutor.awaitTermination(30L, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      LOG.error("Houskeeping job shutdown interrupted", e);
      Thread.currentThread().interrupt();
    } finally {
      // Cleared even if the wait was interrupted, so a later call returns early at the null check.
      fExecutor = null;
    }
  }

}
