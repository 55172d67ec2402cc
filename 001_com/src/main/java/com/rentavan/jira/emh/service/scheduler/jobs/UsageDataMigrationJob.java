/*
 * Uses rows of cluster lock entities so that usage-history maintenance runs on only one Jira node
 * at a time. run checks that usage history is enabled, removes locks the service reports as
 * inactive, and then either creates a lock or reclaims this node's stale lock. On the node that
 * ends up holding a lock, prepareUsageRunnables marks the lock RUNNING and submits executor tasks.
 * These tasks roll usage data from current to hourly, hourly to daily, and daily to monthly. At
 * most once per 24 hours per JVM, they also delete old hourly, daily and monthly entries. After
 * each step the lock's updated timestamp is refreshed as a heartbeat, and when the work finishes
 * its status becomes COMPLETED.
 */
package com.rentavan.jira.emh.service.scheduler.jobs;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHClusterLockEntity;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

public class UsageDataMigrationJob implements Runnable {
    private static final Logger LOG = Logger.getLogger(UsageDataMigrationJob.class);

    public static enum CLUSTER_LOCK_TYPES {
        USAGE_HISTORY
    }

    /**
     * Stored on a lock entity as the enum's name() string.
     */
    public static enum CLUSTER_LOCK_STATUSES {
        RUNNING, COMPLETED
    }

    /**
     * Static, so the last cleanup time is shared by every instance in the JVM and starts at null
     * again after a restart, which makes the first qualifying run clean up.
     */
    private static Timestamp gLastUsageCleanup = null;
    private ExecutorService fExecutor = null;
    private final IJEMHActiveObjectService fAos;
    private final ClusterManager fClusterManager;
    private final IJEMHCacheManager fCacheManager;

    public UsageDataMigrationJob(IJEMHActiveObjectService aos,
            ExecutorService executor, IJEMHCacheManager cacheManager) {
        fAos = aos;
        fClusterManager = ComponentAccessor
                .getComponentOfType(ClusterManager.class);
        fExecutor = executor;
        fCacheManager = cacheManager;
    }

    /**
     * Cluster points:
     * 1 - you only need to run this one thread on one JIRA node
     * 2 - make sure any running instance is aware from any other running
     * instance
     * 3 - do not fire the same thread twice (if thread is already running do
     * not run it)
     */
    @Override
    public void run() {

        IJEMHCachedAuditConfig auditConfig =
                fCacheManager.getCachedAuditConfig();

        if(auditConfig.isUsageHistoryEnabled()){
            LOG.debug("Usage is enabled");
            JEMHClusterLockEntity lockToUse = null;
            String nodeId = fClusterManager.getNodeId();

            // A missing node id is replaced by the literal "null", so the string comparisons and
            // stored lock ids below always have a value.
            if (nodeId == null) {
                nodeId = "null";
            }
            LOG.debug("Node id is: " + nodeId);

            fAos.deleteInactiveUsageClusterLocks();
            List<JEMHClusterLockEntity> existingLocks =
                    fAos.getUsageClusterLocks();

            // When no lock exists, this node creates one and re-reads the list. If another node
            // created a lock at the same time, every lock after the first is deleted, and this
            // node proceeds only if the surviving first lock names it. For example, if A and B
            // both insert and the list reads [A, B], B's lock is deleted; A proceeds and B's run
            // ends with lockToUse null.
            if (existingLocks.isEmpty()) {
                lockToUse =
                        fAos.addUsageClusterLock(
                                new Timestamp(System.currentTimeMillis()),
                                nodeId);
                LOG.debug("Creating cluster lock with active node id: " +
                        nodeId);
                existingLocks = fAos.getUsageClusterLocks();
                if (existingLocks.size() > 1) {
                    for (int lock = 1; lock < existingLocks.size(); lock++) {
                        LOG.debug("Deleting lock: " +
                                existingLocks.get(lock).getActiveNodeId());
                        fAos.delete(existingLocks.get(lock));
                    }
                }
                if (existingLocks.isEmpty() ||
                        !nodeId.equals(existingLocks.get(0).getActiveNodeId())) {
                    lockToUse = null;
                }
            } else {
                // When locks already exist, this node only tries to take over if none of them is
                // running.
                JEMHClusterLockEntity[] runningClusterLocks =
                        fAos.getAllRunningUsageClusterLocks();
                if (runningClusterLocks.length == 0) {
                    lockToUse = findUsageClusterLockForCurrentNode(nodeId);
                }
            }

            if (lockToUse != null) {
                LOG.debug("Lock being used: " +
                        lockToUse.getActiveNodeId());
                LOG.debug("Preparing usage data runnables");
                prepareUsageRunnables(lockToUse, nodeId);
            } else {
                LOG.debug("No usage migration taking place");
            }
        } else {
            LOG.debug("No usage migration taking place");
        }
    }

    private JEMHClusterLockEntity findUsageClusterLockForCurrentNode(String nodeId)
    {
        JEMHClusterLockEntity clusterLock = null;
        boolean existingLockForThisNode = false;
        List<JEMHClusterLockEntity> existingLocks =
                fAos.getUsageClusterLocks();

        for (JEMHClusterLockEntity lock : existingLocks) {
            // Only the first lock naming this node is considered. It is reclaimed only if it was
            // last updated more than 120000 ms ago. A lock updated at 10:00:00 is still left alone
            // at 10:01:59 and is reclaimed at 10:02:01.
            if (lock.getActiveNodeId().equals(nodeId)) {
                existingLockForThisNode = true;
                int twoMinsInMillis = 120000;
                Timestamp twoMinsAgo =
                        new Timestamp(System.currentTimeMillis() -
                                twoMinsInMillis);
                if (lock.getUpdated().before(twoMinsAgo)) {
                    clusterLock = lock;
                }
                break;
            }
        }
        JEMHClusterLockEntity[] runningClusterLocks =
                fAos.getAllRunningUsageClusterLocks();
        // A new lock is added only when this node has no lock at all and no lock is running. A
        // fresh lock belonging to this node makes the method return null.
        if (clusterLock == null && !existingLockForThisNode &&
                runningClusterLocks.length == 0) {
            clusterLock =
                    fAos.addUsageClusterLock(
                            new Timestamp(System.currentTimeMillis()), nodeId);
        }

        return clusterLock;
    }

    private void prepareUsageRunnables(JEMHClusterLockEntity lockToUse,
            String nodeId) {
        IJEMHCachedAuditConfig auditConfig =
                fCacheManager.getCachedAuditConfig();

        // Usage history is checked again because the cached config may have changed since run
        // checked it. If it is now disabled, the lock is deleted instead.
        if (auditConfig.isUsageHistoryEnabled()) {
            Timestamp currentTime =
                    new Timestamp(System.currentTimeMillis());
            lockToUse.setUpdated(currentTime);
            lockToUse.setActiveNodeId(nodeId);
            lockToUse.setStatus(UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name());
            // The lock is saved as RUNNING before any task is submitted, so other nodes'
            // running-lock checks see it straight away.
            lockToUse.save();

            LocalDateTime dateTime24HrsAgo = currentTime.toLocalDateTime().minusHours(24);
            Timestamp time24HrsAgo = Timestamp.valueOf(dateTime24HrsAgo);
            // Cleanup runs when the last cleanup is more than 24 hours old. If the last cleanup
            // was at 09:00 on day 1, a run at 08:00 on day 2 compares against 08:00 day 1 and
            // skips cleanup, while a run at 09:30 on day 2 compares against 09:30 day 1 and cleans
            // up.
            if (gLastUsageCleanup == null ||
                    gLastUsageCleanup.before(time24HrsAgo)) {
                // Migration and cleanup are submitted as separate tasks, so their relative order
                // depends on the executor. Only the cleanup task sets COMPLETED in this branch.
                fExecutor.submit(migrateUsageDataRunnable(lockToUse));
                LOG.debug("Usage cleanup is about to take place");
                gLastUsageCleanup = currentTime;
                fExecutor.submit(cleanupUsageHistoryRunnable(
                        lockToUse));
            } else {
                // The status is set once the migration finishes.
                fExecutor.submit(() -> {
                    // migrateUsageData catches its own exceptions, so the lock is still marked
                    // COMPLETED after a failed migration.
                    migrateUsageData(lockToUse);
                    try {
                        LOG.debug("Cluster lock: " + lockToUse.getActiveNodeId() +
                                " status is now set to complete");
                        lockToUse.setStatus(UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.COMPLETED.name());
                        lockToUse.save();
                    } catch (Exception e) {
                        LOG.error("Exception completing usage cluster lock", e);
                    }
                });
            }
        } else {
            fAos.delete(lockToUse);
        }
    }

    private Runnable migrateUsageDataRunnable(final JEMHClusterLockEntity lock) {
        return () -> {
            try {

                // This task never changes the lock status; status is left to the cleanup task
                // submitted alongside it.
                migrateUsageData(lock);

            } catch (Exception e) {
                LOG.error(
                        "Unhandled Exception migrating usage data: " +
                                e.getLocalizedMessage(), e);
            }
        };
    }

    private Runnable cleanupUsageHistoryRunnable(final JEMHClusterLockEntity lock) {
        return () -> {
            try {

                cleanUpUsageData(lock);
                // cleanUpUsageData swallows its own exceptions, so COMPLETED is set even when a
                // delete step fails or usage history was disabled in the meantime.
                lock.setStatus(
                        UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.COMPLETED.name());
                lock.save();
            } catch (Exception e) {
                LOG.error(
                        "Unhandled Exception cleaning up usage history: " +
                                e.getLocalizedMessage(), e);
            }
        };
    }

    /**
     * Accepts a null lock, in which case the steps run without heartbeats. Saving a fresh updated
     * time after each step keeps findUsageClusterLockForCurrentNode from treating a long migration
     * as stale past the two-minute limit. An exception in an early step skips the later steps; it
     * is logged and not rethrown.
     */
    public void migrateUsageData(JEMHClusterLockEntity lock) {
        try {

            LOG.error("Starting data usage migration running on this node");
            fAos.migrateCurrentToHourly();
            /*
             everytime you run a function add an update
             */
            if (lock != null) {
                Timestamp currentTime =
                        new Timestamp(System.currentTimeMillis());
                lock.setUpdated(currentTime);
                lock.save();
            }
            fAos.migrateHourlyToDaily();
            if (lock != null) {
                Timestamp currentTime =
                        new Timestamp(System.currentTimeMillis());
                lock.setUpdated(currentTime);
                lock.save();
            }
            fAos.migrateDailyToMonthly();
            if (lock != null) {
                Timestamp currentTime =
                        new Timestamp(System.currentTimeMillis());
                lock.setUpdated(currentTime);
                lock.save();
            }
            if (lock != null && lock.getActiveNodeId() != null) {
                LOG.debug("Completed data usage migration running on this node: " +
                        lock.getActiveNodeId());
            }
        } catch (Exception e) {
            LOG.error("Exception during usage data migration", e);
        }
    }

    /**
     * Unlike migrateUsageData, this method dereferences lock without a null check, so callers must
     * pass a real lock. Each of the three deletes is followed by a heartbeat save, and any
     * exception stops the remaining deletes and is only logged.
     */
    private void cleanUpUsageData(JEMHClusterLockEntity lock) {
        try {
            IJEMHCachedAuditConfig auditConfig =
                    fCacheManager.getCachedAuditConfig();

            if (auditConfig.isUsageHistoryEnabled()) {
                LOG.error("Starting cleaning up usage data");
                fAos.deleteOldHourlyUsageEntities();
                Timestamp currentTime =
                        new Timestamp(System.currentTimeMillis());
                lock.setUpdated(currentTime);
                lock.save();
                fAos.deleteOldDailyUsageEntities();
                currentTime = new Timestamp(System.currentTimeMillis());
                lock.setUpdated(currentTime);
                lock.save();
                fAos.deleteOldMonthlyUsageEntities();
                currentTime = new Timestamp(System.currentTimeMillis());
                lock.setUpdated(currentTime);
                lock.save();
                LOG.error("Completed cleaning up usage data");
            }
        } catch (Exception e) {
            LOG.error("Exception during usage cleanup", e);
        }
    }

}
