package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Each job is queued with its issue and user. shutdown is specified to let already queued jobs
 * finish before the runners stop, so it may wait on pending work. startup prepares the pool again.
 */
public interface IJEMHPooledJobRunner {

    /**
     * Add a runnable job to the pool queue for the given issue and user
     * 
     * @param poolableJob
     * @param issue
     * @param user
     */
    void enqueue(final TypedRunnable poolableJob, Issue issue,
        ApplicationUser user);

    /**
     * shutdown the pool service, this is called when the engine shuts down - it
     * ensures all the queued jobs are completed before the runners are shutdown
     */
    void shutdown();

    /**
     * startup the pool
     */
    void startup();

}
