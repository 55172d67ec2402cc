/*
 * Runs one test case many times at once and exposes the progress through a shared status object. A
 * synchronized entry point refuses a new run while one is marked running, installs a fresh status
 * and then hands the work to a separate thread. That thread builds a fixed-size pool, queues every
 * execution, and waits up to 60 minutes for the pool to drain before stamping the total time and
 * clearing the running flag. Worker tasks feed each audit event into the same status. Plugin
 * shutdown and bean disposal clear the flag and interrupt any pool still alive.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.testcase.TestCase;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class DefaultParallelTestCaseExecutionService implements ParallelTestCaseExecutionService, LifecycleAware, DisposableBean {

    /**
     * Replaced with a new object on each accepted run, so a caller holding an older status keeps
     * seeing that run's figures.
     */
    private ParallelTestCaseExecutionStatus fStatus = new ParallelTestCaseExecutionStatus();

    /**
     * Stays null until the first run starts; afterwards it holds the most recent pool, which the
     * shutdown hooks interrupt.
     */
    private ExecutorService fExecutor = null;

    private static final Logger LOG = Logger.getLogger(DefaultParallelTestCaseExecutionService.class);

    private final TestCaseService fTestCaseService;

    public DefaultParallelTestCaseExecutionService(TestCaseService testCaseService) {
        fTestCaseService = testCaseService;
    }

    /* (non-Javadoc)
	 * @see com.rentavan.jira.emh.service.ParallelTestCaseExecutionService#runTestCaseInParallel(com.rentavan.jira.emh.testcase.TestCase, int, int)
	 */
    public synchronized ParallelTestCaseSubmissionResult runTestCaseInParallel(final TestCase testCase, final int executionCount, final int threadCount) {
        // An empty result means the run was accepted; only the already-running case adds an error.
        ParallelTestCaseSubmissionResult submissionResult = new ParallelTestCaseSubmissionResult();

        if (fStatus.isRunning()) {
            submissionResult.addError(new FormMessage(FormMessageType.ERROR, "Parallel Test Case execution is already running on this node"));

            return submissionResult;
        }

        fStatus = new ParallelTestCaseExecutionStatus();
        fStatus.setExecutionsToRun(executionCount);
        fStatus.setRunning(true);

        // The call returns at once; callers poll getStatus for progress instead of waiting for the
        // executions.
        new Thread(() -> doRunParallel(testCase, executionCount, threadCount)).start();

        return submissionResult;
    }

    /* (non-Javadoc)
	 * @see com.rentavan.jira.emh.service.ParallelTestCaseExecutionService#getStatus()
	 */
    public ParallelTestCaseExecutionStatus getStatus() {
        return fStatus;
    }

    private void doRunParallel(final TestCase testCase, final int executionCount, final int threadCount) {
        long startTime = System.currentTimeMillis();

        fStatus.setRunning(true);

        // The queue holds executionCount slots, so every submission fits and none is rejected.
        // With 10 executions and 3 threads, 3 tasks start on new threads and 7 wait in the queue.
        // Both counts must be at least 1, because ArrayBlockingQueue and ThreadPoolExecutor reject
        // smaller values.
        ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(executionCount);
        fExecutor = new ThreadPoolExecutor(threadCount, threadCount, 60, TimeUnit.MINUTES, workQueue);

        for (int i = 1; i <= executionCount; i++) {
            Runnable run = new Runnable() {
                public void run() {
                    JEMHAuditEventEntity auditEvent = fTestCaseService.runTestCase(testCase.getId());

                    fStatus.update(auditEvent);
                }
            };

            fExecutor.submit(run);
        }

        // shutdown stops new submissions but lets the queued executions finish, so
        // awaitTermination below can tell when all of them are done.
        fExecutor.shutdown();

        try {
            waitForShutdown();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The status is still finalised, so the run is marked as
            // stopped.
            Thread.currentThread().interrupt();
        }

        fStatus.setTotalProcessingTime(System.currentTimeMillis() - startTime);
        fStatus.setRunning(false);
        fStatus.setExecutionsToRun(0);
    }

    /* (non-Javadoc)
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
    public void destroy() throws Exception {
        fStatus.setRunning(false);

        if (fExecutor != null) {
            // shutdownNow drops the queued executions and interrupts the ones in progress.
            fExecutor.shutdownNow();
        }
    }

    private void waitForShutdown() throws InterruptedException {
        if (fExecutor != null) {
            // Blocks the background thread for at most 60 minutes. After a timeout the status is
            // still marked finished, even though tasks may keep running.
            boolean terminated = fExecutor.awaitTermination(60, TimeUnit.MINUTES);

            if (!terminated) {
                LOG.warn("Timeout shutting down parallel Test Case execution");
            }
        }
    }

    /* (non-Javadoc)
	 * @see com.atlassian.sal.api.lifecycle.LifecycleAware#onStart()
	 */
    public void onStart() {
        // nothing to do
    }

    /* (non-Javadoc)
	 * @see com.atlassian.sal.api.lifecycle.LifecycleAware#onStop()
	 */
    public void onStop() {
        fStatus.setRunning(false);

        if (fExecutor != null) {
            fExecutor.shutdownNow();
        }
    }

}
