/*
 * Runs the housekeeping purge on demand in a background thread and interrupts that thread when the
 * component is destroyed or the plugin stops. The thread sits in a static field and starting it is
 * guarded by a lock on the class. A purge started here is therefore never launched while an
 * earlier one is still alive, across all instances.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.scheduler.jobs.HousekeepingJob;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestDrivenPurgeManager implements LifecycleAware, DisposableBean {
    private static final Logger LOG = Logger.getLogger(RestDrivenPurgeManager.class);
    private IJEMHActiveObjectService fAos = null;
    private IJEMHAuditTrailManager fAuditTrailManager = null;
    private JEMHDataService fJemhDataService = null;
    private IJEMHCacheManager fCacheManager = null;
    /**
     * Static so the running-thread check covers every instance of this class, not just the one
     * that started it.
     */
    private static Thread gPurgeThread = null;

    @Autowired
    public RestDrivenPurgeManager(IJEMHActiveObjectService activeObjectService, IJEMHAuditTrailManager auditTrailManager,
            JEMHDataService jemhDataService, IJEMHCacheManager cacheManager) {
        fAos = activeObjectService;
        fAuditTrailManager = auditTrailManager;
        fJemhDataService = jemhDataService;
        fCacheManager = cacheManager;
    }

    public void startPurge() {
        // Locks on the class object to match the static thread field; without the lock, two
        // concurrent requests could both see no live thread and start two purges.
        synchronized (RestDrivenPurgeManager.class) {
            if (isAlive()) {
                LOG.info("Ignoring start request, already running");
            } else {
                // The status is set to STARTING before the thread starts, so a status poll made
                // right after this call already sees the request.
                fAos.getPurgeStatus().setStatus(PurgeStatus.PURGE_STATUS.STARTING);
                HousekeepingJob purgeJob = new HousekeepingJob(fAos, fAuditTrailManager, fJemhDataService, fCacheManager);
                gPurgeThread = new Thread(purgeJob, "JEMH Audit History Manual Purge");
                gPurgeThread.start();
            }
        }
    }

    private void shutdownManualPurgeThread() {
        if (isAlive()) {
            LOG.info("JEMH is being disabled, Interrupting manual purge thread");
            // Interrupt only signals the job; the purge stops only if the housekeeping job
            // responds to the interrupt.
            gPurgeThread.interrupt();
        }
    }

    private static boolean isAlive() {
        // A thread that has finished counts as not running, so a new purge can start once the
        // previous one ends.
        if (gPurgeThread != null && gPurgeThread.isAlive()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void destroy() throws Exception {
        shutdownManualPurgeThread();
    }

    @Override
    public void onStart() {
        // Don't care about this
    }

    @Override
    public void onStop() {
        shutdownManualPurgeThread();
    }
}
