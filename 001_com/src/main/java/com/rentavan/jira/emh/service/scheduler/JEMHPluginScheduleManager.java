package com.rentavan.jira.emh.service.scheduler;

import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * The launcher calls createSchedule once per job type after startup. Intervals are in
 * milliseconds, for example 60000 for one minute.
 */
public interface JEMHPluginScheduleManager {

    /**
     * Schedule a job .
     * 
     * @param jobType
     *            the JEMHJobType to be scheduled
     * @param ao
     *            the active objects service
     * @param interval
     *            the interval of the job
     * @throws JEMHJobException
     */
    void createSchedule(JEMHPluginJobRunner.JEMHJobType jobType, IJEMHActiveObjectService ao,
    	    long interval) throws JEMHJobException;

    /**
     * Run the job now.
     * 
     * @param jobType
     *            the type of job to schedule
     * @param ao
     *            the active objects service
     * @throws JEMHJobException
     */
    void createImmediateSchedule(JEMHPluginJobRunner.JEMHJobType jobType,
	    IJEMHActiveObjectService ao) throws JEMHJobException;

    /**
     * Delete an existing job.
     * 
     * @param jobType
     *            the type of job to delete.
     * @throws JEMHJobException
     */
    void deleteSchedule(JEMHPluginJobRunner.JEMHJobType jobType)
	    throws JEMHJobException;
}
