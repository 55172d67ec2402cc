/*
 * Tracks the progress of a batch of parallel test-case executions: planned, remaining and
 * completed counts, issues created and per-execution processing times. setExecutionsToRun sets the
 * plan and the remaining count. Each finished execution then calls update with its audit event,
 * which adjusts the counters under the object's lock. Synchronized getters let other threads poll
 * progress, and JAXB marshals the public members.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ParallelTestCaseExecutionStatus {

	private boolean running;
	private int completedExecutions;
	private int executionsToRun;
	private int executionsToGo;
    private int issuesCreated;
    private long totalProcessingTime;
    private final List<Integer> processingTimes = new ArrayList<Integer>();


	public ParallelTestCaseExecutionStatus() {
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void setRunning(final boolean running) {
		this.running = running;
	}

	public synchronized int getCompletedExecutions() {
		return completedExecutions;
	}

	public int getExecutionsToRun() {
		return executionsToRun;
	}

	public synchronized int getExecutionsToGo() {
		return executionsToGo;
	}

	/**
	 * Call this before any update; it overwrites executionsToGo, so calling it mid-run discards
	 * progress on the remaining count.
	 */
	public void setExecutionsToRun(final int executionsToRun) {
		this.executionsToRun = executionsToRun;
		this.executionsToGo = executionsToRun;
	}

    /**
     * Integer-divides the summed times by completedExecutions: 120 and 85 over 2 executions give
     * 102. Executions whose audit event was null count in the divisor but add no time. With no
     * completed executions, the plain sum is returned.
     */
    public synchronized int getAverageProcessingTime() {
        // sum of all recorded processing times
        final int sumOfProcessingTimes = processingTimes.stream().reduce(0, Integer::sum);
        if(sumOfProcessingTimes > 0 && completedExecutions > 0) {
            return sumOfProcessingTimes / completedExecutions;
        }
         return sumOfProcessingTimes;

    }

    public synchronized long getTotalProcessingTime() {
        return totalProcessingTime;
    }

    public synchronized int getIssuesCreated() {
        return issuesCreated;
    }

    /**
     * Counts comma-separated entries, so "ABC-1,ABC-2" adds 2. A null entity or null list adds
     * nothing.
     */
    private void updateIssuesCreated(final JEMHAuditEventEntity auditEventEntity) {
        if (auditEventEntity != null) {
            // created issues are a comma separated list
            final String createdIssuesCsv = auditEventEntity.getCreatedIssues();
            if (createdIssuesCsv != null) {
                final int createdIssueCount = createdIssuesCsv.split(",").length;
                issuesCreated += createdIssueCount;
            }
        }
    }

    private void addProcessingTime(final JEMHAuditEventEntity auditEventEntity) {
        if (auditEventEntity != null) {
            processingTimes.add(auditEventEntity.getProcessingTime());
        }
    }

    private void incrementCompletedExecutions() {
        this.completedExecutions++;
    }

    private void decrementExecutionsToGo() {
        this.executionsToGo--;
    }

    /**
     * Each call records one finished execution. The private helpers are not synchronized
     * themselves and rely on this method holding the lock.
     */
    public synchronized void update(final JEMHAuditEventEntity auditEventEntity) {
        updateIssuesCreated(auditEventEntity);
        addProcessingTime(auditEventEntity);
        incrementCompletedExecutions();
        decrementExecutionsToGo();
    }

    /**
     * Set by the caller rather than derived from the recorded times, so it can differ from their
     * sum.
     */
    public synchronized void setTotalProcessingTime(final long totalProcessingTime) {
        this.totalProcessingTime = totalProcessingTime;
    }
}
