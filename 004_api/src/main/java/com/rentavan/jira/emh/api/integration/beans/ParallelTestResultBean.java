package com.rentavan.jira.emh.api.integration.beans;

import java.util.List;

/**
 * A plain holder with no JAXB annotations. Fields start as false, null or 0, and each setter
 * stores its value unchecked.
 */
public class ParallelTestResultBean {

	private boolean fSuccess;
	/**
	 * Null until setErrors runs. The list is kept as given, not copied.
	 */
	private List<String> fErrors;
	/**
	 * Set separately from the total and the run count; nothing here keeps this equal to total /
	 * runs. A total of 1500 over 3 runs reads 500 only if the caller computes it.
	 */
	private int fAvgProcTime;
	private int fRunsCompleted;
	private int fRunsToGo;
	private int fIssuesCreated;
	private long fTotalProcTime;
	
	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		fSuccess = success;
	}
	
	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return fSuccess;
	}
	
	/**
	 * @return the errors
	 */
	public List<String> getErrors() {
		return fErrors;
	}
	
	/**
	 * @param errors the errors to set
	 */
	public void setErrors(List<String> errors) {
		fErrors = errors;
	}
	
	/**
	 * @param avgProcTime the procTime to set
	 */
	public void setAvgProcTime(int avgProcTime) {
		fAvgProcTime = avgProcTime;
	}
	
	/**
	 * @return the procTime
	 */
	public int getAvgProcTime() {
		return fAvgProcTime;
	}
	
	/**
	 * @param runsCompleted the runsCompleted to set
	 */
	public void setRunsCompleted(int runsCompleted) {
		fRunsCompleted = runsCompleted;
	}

	/**
	 * @return the runsCompleted
	 */
	public int getRunsCompleted() {
		return fRunsCompleted;
	}
	
	/**
	 * @param runsToGo the runsToGo to set
	 */
	public void setRunsToGo(int runsToGo) {
		fRunsToGo = runsToGo;
	}
	
	/**
	 * @return the runsToGo
	 */
	public int getRunsToGo() {
		return fRunsToGo;
	}
	
	/**
	 * @param issuesCreated the issuesCreated to set
	 */
	public void setIssuesCreated(int issuesCreated) {
		fIssuesCreated = issuesCreated;
	}
	
	/**
	 * @return the issuesCreated
	 */
	public int getIssuesCreated() {
		return fIssuesCreated;
	}

	/**
	 * @param totalProcTime the totalProcTime to set
	 */
	public void setTotalProcTime(long totalProcTime) {
		fTotalProcTime = totalProcTime;
	}

	/**
	 * @return the totalProcTime
	 */
	public long getTotalProcTime() {
		return fTotalProcTime;
	}
	
}
